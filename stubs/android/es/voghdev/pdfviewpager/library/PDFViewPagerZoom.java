// Stand-in for the PDF pager view of the pdfviewpager library, which no registry serves: a
// ViewPager that shows the pages of a PDF file, one ImageView a page, drawn with Android's
// PdfRenderer. A password-protected file throws SecurityException, as PdfRenderer does.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

public class PDFViewPagerZoom extends ViewPager {
  public PDFViewPagerZoom(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PDFViewPagerZoom(Context context, String pdfPath) {
    super(context);
    setAdapter(new PDFPagerAdapter(context, pdfPath));
  }
}
