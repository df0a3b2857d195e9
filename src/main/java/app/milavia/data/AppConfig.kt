package app.milavia.data

/**
 * Hosts the app talks to, read from JVM system properties so that tests and the start can point
 * them at this machine. The defaults are the release hosts; an empty Sentry DSN keeps Sentry off.
 */
object AppConfig {
    val backendUrl: String = System.getProperty("milavia.backend.url", "https://updates.example")
    val licenseUrl: String = System.getProperty("milavia.license.url", "https://license.example")
    val sentryDsn: String = System.getProperty("milavia.sentry.dsn", "")
}
