package unnamed

/** The app's resource ids under the names the code reads them by. */
typealias Colors = de.miralor.applike.R.color
typealias Layouts = de.miralor.applike.R.layout
typealias Strings = de.miralor.applike.R.string
typealias ViewIds = de.miralor.applike.R.id
