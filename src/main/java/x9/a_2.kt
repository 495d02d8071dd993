package x9

/** The app's name for the pdfviewpager's page adapter. */
typealias a_2 = es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter
