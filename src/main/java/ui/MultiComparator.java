/*
 * A comparator whose ordering is picked by kind. Each case casts both arguments to one type and
 * compares a field or a short chain of fields, so an instance must only see the type its kind
 * expects. SCOPE_ORDER is a shared kind 2 instance.
 */
package ui;

import android.graphics.Rect;
import android.view.View;

import androidx.media2.exoplayer.external.Format;

import com.google.android.gms.common.api.Scope;

import compat.ViewElevations;
import compat.WebViewCompat;

import graph.Node;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.comparisons.ComparisonsKt;

import playlist.Rendition;
import playlist.Variant;

import prefetch.Holder;

import ranges.Range;

import selection.Candidate;

import text.Span;

public final class MultiComparator implements Comparator {

  public static final MultiComparator SCOPE_ORDER = new MultiComparator(2);
  public final int kind;

  public MultiComparator(int i) {
    this.kind = i;
  }

  @Override
  public final int compare(Object o, Object other) {
    switch (this.kind) {
      case 0:
        Rect rect = (Rect) o;
        Rect rect2 = (Rect) other;
        int top = rect.top;
        int otherTop = rect2.top;
        // Rectangles sort top to bottom, then left to right.
        return top != otherTop ? top - otherTop : rect.left - rect2.left;
      case 1:
        Candidate candidate = (Candidate) o;
        int otherScore = ((Candidate) other).getScore();
        int score = candidate.getScore();
        // Sorts by descending score.
        return otherScore - score;
      case 2:
        return ((Scope) o).j.compareTo(((Scope) other).j);

      case 3:
        return ((Scope) o).j.compareTo(((Scope) other).j);

      case 4:
        View view = (View) o;
        View view2 = (View) other;
        WeakHashMap viewMap = WebViewCompat.viewMap;
        // The view with the larger Z comes first, and equal Z compares as 0.
        float z = ViewElevations.getZ(view);
        float otherZ = ViewElevations.getZ(view2);
        if (z > otherZ) {
          return -1;
        }
        return z < otherZ ? 1 : 0;

      case 5:
        Holder target = (Holder) o;
        Holder source = (Holder) other;
        // Holders with a recycler view come first, then immediate ones, then higher velocity, then
        // shorter distance.
        if ((target.recyclerView == null) != (source.recyclerView == null)) {
          return target.recyclerView == null ? 1 : -1;
        }
        if (target.immediate != source.immediate) {
          return target.immediate ? -1 : 1;
        }
        // The operand order makes velocity descending: velocities 5 for o and 3 for other give 3 -
        // 5 = -2, so o sorts first.
        int byVelocity = source.velocity - target.velocity;
        if (byVelocity != 0) {
          return byVelocity;
        }
        int byDistance = target.distance - source.distance;
        return byDistance != 0 ? byDistance : 0;

      case 6:
        return ((Comparable) o).compareTo(other);

      case 7:
        // These compareValues cases order by one field, with null sorting lowest.
        return ComparisonsKt.compareValues(((io.sentry.android.replay.j_2) o).b,
            ((io.sentry.android.replay.j_2) other).b);

      case 8:
        return ComparisonsKt.compareValues(((io.sentry.rrweb.b_2) o).j, ((io.sentry.rrweb.b_2) other).j);

      case 9:
        return ComparisonsKt.compareValues(((io.sentry.rrweb.b_2) o).j, ((io.sentry.rrweb.b_2) other).j);

      case 10:
        // Files sort from oldest to newest modification time.
        return ComparisonsKt.compareValues(((File) o).lastModified(), ((File) other).lastModified());

      case 11:
        // Map entries sort by their Integer key.
        return ComparisonsKt.compareValues((Integer) ((Map.Entry) o).getKey(), (Integer) ((Map.Entry) other).getKey());

      case 12:
        return ComparisonsKt.compareValues((Integer) ((Map.Entry) o).getKey(), (Integer) ((Map.Entry) other).getKey());

      case 13:
        return ComparisonsKt.compareValues(((Rendition) o).sortKey, ((Rendition) other).sortKey);

      case 14:
        return ComparisonsKt.compareValues(((Variant) o).sortKey, ((Variant) other).sortKey);

      case 15:
        return ComparisonsKt.compareValues(((Node) o).sortKey, ((Node) other).sortKey);

      case 16:
        View view3 = (View) o;
        View view4 = (View) other;
        // Views sort by their top edge, highest on screen first.
        return view3.getTop() - view4.getTop();

      case 17:
        Span span = (Span) o;
        Span otherSpan = (Span) other;
        return span.position - otherSpan.position;

      case 18:
        // Swapping the operands makes this order descending.
        return ((Format) other).m - ((Format) o).m;

      default:
        // Every other kind, including unknown values, orders ranges by start.
        Range range = (Range) o;
        Range range2 = (Range) other;
        return range.start - range2.start;
    }
  }
}
