package me.syrara.app.support
