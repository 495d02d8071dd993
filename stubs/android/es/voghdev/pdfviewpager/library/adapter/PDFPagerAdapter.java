// Stand-in for the page adapter of the pdfviewpager library, which no registry serves: each page
// of the file is drawn by Android's PdfRenderer into a bitmap kept in a small pool (c), shown in an
// ImageView. b is the renderer; both are released by the viewer when it closes.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

public class PDFPagerAdapter extends PagerAdapter {
  /** The bitmaps drawn so far: a is how many slots there are, d the slots. */
  public static class BitmapPool {
    public final int a;
    public final Bitmap[] d;

    BitmapPool(int size) {
      this.a = size;
      this.d = new Bitmap[size];
    }
  }

  private final Context context;
  public PdfRenderer b;
  public BitmapPool c;

  public PDFPagerAdapter(Context context, String pdfPath) {
    this.context = context;
    try {
      ParcelFileDescriptor descriptor =
          ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
      b = new PdfRenderer(descriptor);
      c = new BitmapPool(b.getPageCount());
    } catch (IOException e) {
      throw new IllegalStateException("Can't open " + pdfPath, e);
    }
  }

  @Override
  public int getCount() {
    return b == null ? 0 : b.getPageCount();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    ImageView view = new ImageView(context);
    Bitmap bitmap = c.d[position];
    if (bitmap == null) {
      PdfRenderer.Page page = b.openPage(position);
      bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.WHITE);
      page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      page.close();
      c.d[position] = bitmap;
    }
    view.setImageBitmap(bitmap);
    container.addView(view);
    return view;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }
}
