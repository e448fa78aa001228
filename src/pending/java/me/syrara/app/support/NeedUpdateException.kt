package me.syrara.app.support

class NeedUpdateException : AppException(AppContext.resources.getString(R.string.please_update), null)
