/*
 * Runs a set of network checks against one host (local IP, DNS lookup, ping, TCP ping, HTTP
 * request and trace route) while a wait dialog shows progress, then offers to mail the collected
 * log. Each check is wrapped in an Observable, and start() zips them together. Each check writes
 * into its own Logger, and every write pushes that Logger's text to this class, which observes it
 * and rebuilds the combined log. The run ends at the first of zip completion, zip error or a
 * 30-second timer, and the done flag lets only the first of these reach the report dialog.
 */
package jp.co.cyrevel.man.ga

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.qiniu.android.netdiag.HttpPing
import com.qiniu.android.netdiag.IP
import com.qiniu.android.netdiag.NsLookup
import com.qiniu.android.netdiag.Output
import com.qiniu.android.netdiag.Ping
import com.qiniu.android.netdiag.TcpPing
import com.qiniu.android.netdiag.TraceRoute
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import me.syrara.app.support.SP_KEY
import me.syrara.app.support.enqueue
import me.syrara.app.support.getWaitDialog
import me.syrara.app.support.trace
import me.syrara.app.support.weak

class NetDiagUtil(context: Context) : Observer<String> {

	/**
	 * Read through the weak delegate and typed nullable; when it yields null, onComplete skips the
	 * report dialog.
	 */
	private val context: Context? by weak(context)
	/**
	 * A null or blank stored host falls back to the default; ping, TCP ping, trace route and DNS
	 * use this bare host.
	 */
	internal val host = SP_KEY.get(SP_KEY.DIAG_HOST, "").takeUnless { it.isNullOrBlank() } ?: "www.diagnosis.example"
	/**
	 * Only the HTTP check needs a scheme, so it gets this prefixed form.
	 */
	private val domain = "https://$host"
	private val subject = PublishSubject.create<String>()
	/**
	 * Emits the combined log on every update and completes only when the zip completes normally.
	 */
	val observable: Observable<String> = subject.enqueue()
	private val waiting: MaterialDialog = context.getWaitDialog()

	private var done = false

	private var ipResult: String? = null

	internal var log = ""
		private set

	fun start() {
		this.waiting.show()

		// The combiner ignores the six results; only the terminal signals matter, and an error
		// goes straight to the report.
		Observable.zip(listOf(this.ip(),
				this.dns(),
				this.ping(),
				this.tcpPing(),
				this.http(),
				this.traceRoute()), Function<Array<Any>, Unit> { }).enqueue().subscribeBy(onError = { this.onComplete() }, onComplete = {
			this.subject.onComplete()
			this.onComplete()
		})

		// Finish after 30 seconds even if some checks are still running
		Handler().postDelayed({
			// The no-arg Handler binds to the calling thread's Looper, so start() must run on a
			// thread that has one; the done flag makes this a no-op if the run already ended.
			this.onComplete()
		}, 30_000)
	}

	override fun onComplete() {
		// Zip completion, zip error and the timer can each call this, and only the first proceeds.
		if (this.done) {
			return
		}
		this.done = true

		// Refreshes log so the mail carries the latest text of every check.
		this.updateLog()

		this.waiting.dismiss()

		this.context?.let { c ->
			val dialog = MaterialDialog.Builder(c)
					.title(R.string.send_report)
					.content(R.string.send_report_by_mail)
					.cancelable(false)
					.positiveText(R.string.report)
					.onPositive { dialog, _ ->
						dialog.dismiss()

						@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
						try {
							val mailIntent = Intent(Intent.ACTION_SEND)
							// The rfc822 type narrows the chooser to mail-capable apps.
							mailIntent.type = "message/rfc822"
							mailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@diagnosis.example"))
							mailIntent.putExtra(Intent.EXTRA_SUBJECT, c.applicationContext?.resources?.getString(R.string.report_email_title))
							mailIntent.putExtra(Intent.EXTRA_TEXT, this.log)
							c.startActivity(Intent.createChooser(mailIntent, "Send mail..."))
						} catch (ex: ActivityNotFoundException) {
							Toast.makeText(c, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
						}
					}
					.build()

			dialog.show()
		}
	}

	/**
	 * The subscription handle is not kept.
	 */
	override fun onSubscribe(d: Disposable) {

	}

	/**
	 * t is the full accumulated text of one Logger, not just the newest line.
	 */
	override fun onNext(t: String) {
		this.waiting.setContent(t)
		this.updateLog()
	}

	override fun onError(e: Throwable) {
		this.waiting.setContent(e.message ?: e.toString())
		this.updateLog()
	}

	/**
	 * Output sink handed to a diagnostic task; it accumulates every line written to it.
	 */
	class Logger(title: String) : Output {

		override fun write(line: String?) {
			// Header lines already end in a newline, so write("ping\n") appends "ping\n\n" and
			// leaves a blank line.
			this.log = this.log + (line ?: "") + '\n'

			line.trace()
		}

		var log = ""
			private set(value) {
				field = value
				this.subject?.onNext(value)
			}

		private var subject: PublishSubject<String>? = null
		val observable: Observable<String>

		init {
			// These writes run before subject is assigned below, so the setter finds none and the
			// header is stored without being emitted.
			this.write("========================\n")
			this.write("$title\n")
			this.write("========================\n")

			this.subject = PublishSubject.create<String>()
			this.observable = this.subject!!.enqueue()
		}
	}

	/**
	 * Reading each Logger here creates and subscribes it if it does not exist yet.
	 */
	private fun updateLog() {
		val log = (
				"ip: " + (this.ipResult ?: "") + "\n" +
						this.nsLookUpLog.log + "\n" +
						this.pingLog.log + "\n" +
						this.tcpPingLog.log + "\n" +
						this.httpLog.log + "\n" +
						this.traceRouteLog.log)

		this.subject.onNext(log)

		this.log = log
	}

	/**
	 * Each Logger is built on first use and subscribes this instance, so each write refreshes the
	 * dialog and the combined log; the other Loggers below follow the same pattern.
	 */
	private val tcpPingLog: Logger by lazy {
		Logger("tcp ping").apply {
			this.observable.enqueue().subscribe(this@NetDiagUtil)
		}
	}

	private val pingLog: Logger by lazy {
		Logger("ping").apply {
			this.observable.enqueue().subscribe(this@NetDiagUtil)
		}
	}

	private val traceRouteLog: Logger by lazy {
		Logger("trace route").apply {
			this.observable.enqueue().subscribe(this@NetDiagUtil)
		}
	}

	private val nsLookUpLog: Logger by lazy {
		Logger("nsLookUp").apply {
			this.observable.enqueue().subscribe(this@NetDiagUtil)
		}
	}

	private val httpLog: Logger by lazy {
		Logger("request").apply {
			this.observable.enqueue().subscribe(this@NetDiagUtil)
		}
	}

	/**
	 * Adapts the callback-based start into an Observable that emits one result and then completes;
	 * the other checks use the same shape.
	 */
	private fun tcpPing(): Observable<TcpPing.Result> = Observable.create<TcpPing.Result> { s ->

		TcpPing.start(this.host, this.tcpPingLog, object : TcpPing.Callback {
			override fun complete(result: TcpPing.Result) {
				s.onNext(result)
				s.onComplete()
			}
		})
	}.enqueue()

	private fun ping(): Observable<Ping.Result> = Observable.create<Ping.Result> { s ->

		Ping.start(this.host, this.pingLog, object : Ping.Callback {
			override fun complete(result: Ping.Result) {
				s.onNext(result)
				s.onComplete()
			}
		})
	}.enqueue()

	private fun traceRoute(): Observable<TraceRoute.Result> = Observable.create<TraceRoute.Result> { s ->

		TraceRoute.start(this.host, this.traceRouteLog, object : TraceRoute.Callback {
			override fun complete(result: TraceRoute.Result) {
				s.onNext(result)
				s.onComplete()
			}
		})
	}.enqueue()

	/**
	 * From API 23 the lookup goes to the first DNS server of the active network; below that, the
	 * library picks the server itself.
	 */
	private fun dns(): Observable<NsLookup.Result> = Observable.create<NsLookup.Result> { s ->
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				(APP.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
					it.activeNetwork?.let { network ->
						val linkProperties = it.getLinkProperties(network)
						// An empty server list makes first() throw, which lands in the catch
						// below.
						linkProperties.dnsServers?.first()?.hostAddress?.let { dns ->
							NsLookup.start(this.host, dns, this.nsLookUpLog, object : NsLookup.Callback {
								override fun complete(result: NsLookup.Result) {
									s.onNext(result)
									s.onComplete()
								}
							})
						}
					} ?: this.nsLookUpLog.write("No available network.").let { s.onComplete() }
				}
			} catch (ex: Exception) {
				// An error ends the zip with onError, whose handler shows the report at once.
				s.onError(ex)
				s.onComplete()
			}
		} else {
			NsLookup.start(this.host, this.nsLookUpLog, object : NsLookup.Callback {
				override fun complete(result: NsLookup.Result) {
					s.onNext(result)
					s.onComplete()
				}
			})
		}
	}.enqueue()

	private fun http(): Observable<HttpPing.Result> = Observable.create<HttpPing.Result> { s ->

		HttpPing.start(this.domain, this@NetDiagUtil.httpLog, object : HttpPing.Callback {
			override fun complete(result: HttpPing.Result) {
				s.onNext(result)
				s.onComplete()
			}
		})
	}.enqueue()

	/**
	 * Runs synchronously on subscribe and stores the address for updateLog.
	 */
	private fun ip(): Observable<String> = Observable.create<String> { s ->
		val ip = IP.local()
		this.ipResult = ip
		s.onNext(ip)
		s.onComplete()
	}.enqueue()
}
