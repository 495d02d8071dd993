/*
 * Routes Handler messages by the kind fixed at construction. Kind 0 drives subtitle track
 * selection and visibility on a SubtitleController, kind 1 cancels a JsonPrefDelegate entry, and
 * kind 2 settles pending IPC requests. Kind 3 applies list edits to a SortableList, and any other
 * kind forwards a long press to a SubsamplingScaleImageView. The target is stored untyped and cast
 * inside each branch, so each kind must be paired with a target of the matching type when the
 * dispatcher is built. Unknown message codes return false for kinds 0 and 1 but throw for kind 3.
 */
package ui;

import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.media2.common.SessionPlayer;
import androidx.media2.widget.VideoView;

import app.common.DecoderException;
import app.messaging.JsonPrefDelegate;
import app.ref.WeakEntry;

import es.voghdev.pdfviewpager.library.subscaleview.SubsamplingScaleImageView;

import ipc.Ipc;
import ipc.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import sources.Item;
import sources.Move;
import sources.Segments;
import sources.SortableList;

import util.ExoUtil;

public final class MessageDispatcher implements Handler.Callback {

  /**
   * Chooses the branch of handleMessage and the type that target is cast to.
   */
  public final int kind;
  public final Object target;

  public MessageDispatcher(Object obj, int i) {
    this.kind = i;
    this.target = obj;
  }

  /**
   * Takes the request id from arg1 and removes the request under the Ipc lock, so each pending
   * request is settled by at most one response. It then completes or fails the request outside the
   * lock, based on the reply bundle.
   */
  private final boolean handleIpcResponse(Message message) {
    int requestId = message.arg1;
    // Level 3 is Log.DEBUG, so the text is built only when debug logging is enabled.
    if (Log.isLoggable("MessengerIpcClient", 3)) {
      StringBuilder sb = new StringBuilder("Received response to request: ");
      sb.append(requestId);
      Log.d("MessengerIpcClient", sb.toString());
    }
    Ipc ipc = (Ipc) this.target;
    Request request;
    synchronized (ipc) {
      request = (Request) ipc.pendingRequests.get(requestId);
      if (request == null) {
        StringBuilder sb2 = new StringBuilder("Received response for unknown request: ");
        sb2.append(requestId);
        Log.w("MessengerIpcClient", sb2.toString());
        // A response whose id is no longer pending, such as a repeated reply, is logged and
        // dropped but still counts as handled.
        return true;
      }
      ipc.pendingRequests.remove(requestId);
      ipc.onRequestFinished();
    }
    Bundle data = message.getData();
    // The unsupported flag takes precedence over the request type.
    if (data.getBoolean("unsupported", false)) {
      request.fail(new DecoderException("Not supported by GmsCore", null));
    } else {
      // Type 0 requests expect only an ack flag and complete with null. Every other type completes
      // with the nested data bundle, or Bundle.EMPTY when it is absent, so those callers never
      // receive null.
      switch (request.type) {
        case 0:
          if (data.getBoolean("ack", false)) {
            request.complete(null);
          } else {
            request.fail(new DecoderException("Invalid response to one way request", null));
          }
          break;
        default:
          Bundle bundle = data.getBundle("data");
          if (bundle == null) {
            bundle = Bundle.EMPTY;
          }
          request.complete(bundle);
          break;
      }
    }
    return true;
  }

  @Override
  public final boolean handleMessage(Message message) {
    switch (this.kind) {
      case 0: {
        // Subtitle codes: 1 shows the selected track, 2 hides it, 3 selects the track in obj, and
        // 4 picks a track from the captioning settings.
        int what = message.what;
        if (what == 1) {
          SubtitleController controller = (SubtitleController) this.target;
          // Marks visibility as chosen explicitly; code 4 checks this flag before applying its own
          // show or hide.
          controller.visibilityExplicit = true;
          TrackEntry selected = controller.selectedTrack;
          // An already visible track is left alone, so its view is not refreshed again.
          if (selected != null && !selected.visible) {
            selected.visible = true;
            TrackView trackView = selected.getTrackView();
            if (trackView != null) {
              SubtitleView subtitleView = (SubtitleView) trackView;
              // 0 is View.VISIBLE; hiding uses 8, View.GONE.
              subtitleView.setVisibility(0);
              subtitleView.refresh();
            }
          }
          return true;
        } else if (what == 2) {
          SubtitleController controller = (SubtitleController) this.target;
          controller.visibilityExplicit = true;
          TrackEntry selected = controller.selectedTrack;
          // With no selected track, or one already hidden, hiding does nothing beyond setting the
          // flag above.
          if (selected == null || !selected.visible) {
            return true;
          }
          TrackView trackView = selected.getTrackView();
          if (trackView != null) {
            SubtitleView subtitleView = (SubtitleView) trackView;
            subtitleView.setVisibility(8);
            subtitleView.refresh();
          }
          selected.visible = false;
          return true;
        } else if (what == 3) {
          SubtitleController controller = (SubtitleController) this.target;
          TrackEntry track = (TrackEntry) message.obj;
          controller.trackExplicit = true;
          TrackEntry previous = controller.selectedTrack;
          // Selecting the track that is already selected returns at once and touches no views.
          if (previous == track) {
            return true;
          }
          if (previous != null) {
            // The old track is hidden before the switch so its view does not stay on screen.
            if (previous.visible) {
              TrackView trackView = previous.getTrackView();
              if (trackView != null) {
                SubtitleView subtitleView = (SubtitleView) trackView;
                subtitleView.setVisibility(8);
                subtitleView.refresh();
              }
              previous.visible = false;
            }
            // Waits until no other thread holds the track's lock.
            synchronized (controller.selectedTrack) {
            }
          }

          controller.selectedTrack = track;
          // When an anchor is set it receives the new track's view, or null when obj is null,
          // which clears the selection.
          SubtitleListener subtitleListener = controller.anchor;
          if (subtitleListener != null) {
            TrackView trackView;
            if (track == null) {
              trackView = null;
            } else {
              trackView = track.getTrackView();
            }
            ((SubtitleAdapter) subtitleListener).setTrackView(trackView);
          }

          TrackEntry current = controller.selectedTrack;
          // The new selection is then made visible, so choosing a track also shows it.
          if (current != null) {
            // Waits until no other thread holds the track's lock.
            synchronized (current) {
            }
            TrackEntry shown = controller.selectedTrack;
            if (!shown.visible) {
              shown.visible = true;
              TrackView trackView = shown.getTrackView();
              if (trackView != null) {
                SubtitleView subtitleView = (SubtitleView) trackView;
                subtitleView.setVisibility(0);
                subtitleView.refresh();
              }
            }
          }
          VideoView videoView = (VideoView) controller.listener.target;
          if (track != null) {
            SessionPlayer.TrackInfo trackInfo = null;
            // A linear scan over the video view's map looks for the key whose value is this track.
            // If no key matches, nothing further changes for a non-null track.
            for (Object entryObject : videoView.t.entrySet()) {
              Map.Entry entry = (Map.Entry) entryObject;
              if (entry.getValue() == track) {
                trackInfo = (SessionPlayer.TrackInfo) entry.getKey();
                break;
              }
            }
            if (trackInfo != null) {
              videoView.v = trackInfo;
              videoView.w.setVisibility(0);
              return true;
            }
            return true;
          }

          videoView.v = null;
          videoView.w.setVisibility(8);
          return true;
        } else if (what == 4) {
          SubtitleController controller = (SubtitleController) this.target;
          // After an explicit selection through code 3, and only while visibility is not explicit,
          // visibility follows the captioning settings: the track is shown when captions are
          // enabled or when its format is marked forced.
          if (controller.trackExplicit) {
            if (controller.visibilityExplicit) {
              return true;
            }
            boolean show = GenericUtils.isEnabled(controller.captioningManager);
            TrackEntry selected = controller.selectedTrack;
            if (!show && selected != null) {
              int forcedValue;
              try {
                // A missing or non-integer forced key counts as not forced.
                forcedValue = selected.format.getInteger(MediaFormat.KEY_IS_FORCED_SUBTITLE);
              } catch (NullPointerException | ClassCastException exception) {
                forcedValue = 0;
              }
              show = forcedValue != 0;
            }
            if (show) {
              // Show and hide go back through dispatch as codes 1 and 2 rather than being applied
              // here.
              controller.dispatch(controller.handler.obtainMessage(1));
            } else {
              TrackEntry current = controller.selectedTrack;
              if (current != null && current.getTrackView() != null) {
                controller.dispatch(controller.handler.obtainMessage(2));
              }
            }
            controller.visibilityExplicit = false;
          }
          // The caption locale falls back to the device default for language matching, but whether
          // a caption locale was set at all also changes the scoring and filtering below.
          Locale captionLocale = GenericUtils.getLocale(controller.captioningManager);
          Locale locale;
          if (captionLocale == null) {
            locale = Locale.getDefault();
          } else {
            locale = captionLocale;
          }
          TrackEntry best = null;
          boolean captionsEnabled = GenericUtils.isEnabled(controller.captioningManager);

          // Scores every track under the tracks lock and keeps the best one that passes the
          // filter. On a tie the earlier track is kept, because a score must strictly exceed
          // maxScore.
          synchronized (controller.tracksLock) {
            int maxScore = -1;
            for (TrackEntry entry : (ArrayList<TrackEntry>) controller.tracks) {
              int score = 0;
              MediaFormat format = entry.format;
              String language = format.getString("language");
              int forcedValue;
              try {
                forcedValue = format.getInteger(MediaFormat.KEY_IS_FORCED_SUBTITLE);
              } catch (NullPointerException | ClassCastException exception) {
                forcedValue = 0;
              }
              boolean forced = forcedValue != 0;
              int autoSelectValue;
              try {
                // A missing auto-select key defaults to 1, so such formats count as
                // auto-selectable, while the forced and default keys default to 0.
                autoSelectValue = format.getInteger("is-autoselect");
              } catch (NullPointerException | ClassCastException exception) {
                autoSelectValue = 1;
              }
              boolean autoSelect = autoSelectValue != 0;
              int defaultValue;
              try {
                defaultValue = format.getInteger(MediaFormat.KEY_IS_DEFAULT);
              } catch (NullPointerException | ClassCastException exception) {
                defaultValue = 0;
              }
              boolean isDefault = defaultValue != 0;
              boolean languageMatch = true;
              // A track matches when the locale has no language, or when the locale's two- or
              // three-letter code equals the track's language.
              if (locale != null
                  && !locale.getLanguage().equals("")
                  && !locale.getISO3Language().equals(language)
                  && !locale.getLanguage().equals(language)) {
                languageMatch = false;
              }

              // Weights 8, 4, 2 and 1 rank unforced above default (counted only with no caption
              // locale), above not auto-select, above a language match. For example, an unforced,
              // auto-select, matching default track with no caption locale scores 8 + 4 + 1 = 13.
              if (!forced) {
                score += 8;
              }
              if (captionLocale == null && isDefault) {
                score += 4;
              }
              if (!autoSelect) {
                score += 2;
              }
              if (languageMatch) {
                score++;
              }
              // A track is skipped when captions are off and it is unforced. Unless it is a
              // default track with no caption locale, it is also skipped when it misses the
              // language or, with no caption locale, is neither auto-select nor forced. Finally,
              // it is skipped when its score does not beat the best so far.
              if (!captionsEnabled && !forced
                  || (captionLocale != null || !isDefault)
                      && (!languageMatch || !autoSelect && !forced && captionLocale == null)
                  || score <= maxScore) {
                continue;
              }
              maxScore = score;
              best = entry;
            }
          }

          // With a winner, selectTrack runs, trackExplicit is cleared and the track is shown
          // unless visibility is explicit. With no winner, nothing changes.
          if (best != null) {
            controller.selectTrack(best);
            controller.trackExplicit = false;
            if (!controller.visibilityExplicit) {
              controller.dispatch(controller.handler.obtainMessage(1));
              controller.visibilityExplicit = false;
            }
          }
          return true;
        }
        return false;
      }
      case 1: {
        if (message.what != 0) {
          return false;
        }
        // The entry in obj is cancelled with 2 only if it is still the manager's current or next
        // entry, checked under the lock, so a message for an entry that has since been replaced
        // does nothing.
        JsonPrefDelegate manager = (JsonPrefDelegate) this.target;
        WeakEntry weakEntry = (WeakEntry) message.obj;
        synchronized (manager.lock) {
          if ((WeakEntry) manager.current == weakEntry || (WeakEntry) manager.next == weakEntry) {
            manager.cancel(weakEntry, 2);
          }
        }
        return true;
      }
      case 2:
        return handleIpcResponse(message);
      default: {
        // Kinds other than 0 to 3 land here. Code 1 performs a long click only when a long-click
        // listener is set, and every code is reported as handled.
        SubsamplingScaleImageView subsamplingScaleImageView = (SubsamplingScaleImageView) this.target;
        if (message.what == 1) {
          View.OnLongClickListener onLongClickListener = subsamplingScaleImageView.m0;
          if (onLongClickListener != null) {
            subsamplingScaleImageView.R = 0;
            SubsamplingScaleImageView.b(subsamplingScaleImageView, onLongClickListener);
            subsamplingScaleImageView.performLongClick();
            SubsamplingScaleImageView.c(subsamplingScaleImageView);
          }
        }
        return true;
      }
      // Kind 3 leaves the switch and falls into the list-edit handling below.
      case 3:
        break;
    }
    // List edits update the segments first, then the items, and end with scheduleUpdate. Codes 0
    // to 3 read a Move from obj.
    SortableList sortableList = (SortableList) this.target;
    ArrayList arrayList = sortableList.items;
    switch (message.what) {
      case 0: {
        Object obj = message.obj;
        int sdkInt = ExoUtil.SDK_INT;
        Move move = (Move) obj;
        Segments segments = sortableList.segments;
        int index = move.index;
        Collection collection = (Collection) move.payload;
        // Code 0 inserts the collection in the payload at index, making room for collection.size()
        // segment entries before the items are added.
        sortableList.segments = segments.cloneAndInsert(index, collection.size());
        sortableList.addItems(move.index, collection);
        sortableList.scheduleUpdate(null);
        break;
      }
      case 1: {
        Object obj = message.obj;
        int sdkInt = ExoUtil.SDK_INT;
        Move move = (Move) obj;
        // Code 1 removes items from index up to, but not including, the Integer payload. Removing
        // the full length from 0 clears the segments instead of cutting a range.
        int startIndex = move.index;
        int targetIndex = (Integer) move.payload;
        if (startIndex != 0) {
          sortableList.segments = sortableList.segments.cloneAndRemove(startIndex, targetIndex);
        } else {
          Segments segments = sortableList.segments;
          if (targetIndex == segments.order.length) {
            sortableList.segments = segments.cloneAndClear();
          } else {
            sortableList.segments = sortableList.segments.cloneAndRemove(startIndex, targetIndex);
          }
        }

        // Items are removed from the end backward so lower indices stay valid while the list
        // shrinks. Each item is marked removed before maybeRelease sees it.
        int index = targetIndex - 1;
        while (index >= startIndex) {
          Item item = (Item) arrayList.remove(index);
          sortableList.itemsByUid.remove(item.uid);
          sortableList.shiftOffsets(index, -1, -item.source.timeline.base.getWindowCount());
          item.removed = true;
          sortableList.maybeRelease(item);

          --index;
        }
        sortableList.scheduleUpdate(null);

        break;
      }
      case 2: {
        Object obj = message.obj;
        int sdkInt = ExoUtil.SDK_INT;
        Move move = (Move) obj;
        Segments segments = sortableList.segments;
        int fromIndex = move.index;
        // Code 2 moves one item from index to the Integer payload: the segments drop the old slot,
        // then insert one at the target.
        Segments removed = sortableList.segments = segments.cloneAndRemove(fromIndex, fromIndex + 1);
        Integer targetIndexValue = (Integer) move.payload;
        sortableList.segments = removed.cloneAndInsert(targetIndexValue, 1);
        int from = move.index;
        int targetIndex = targetIndexValue;
        // Only the span between the two indices changes, so only it gets new childIndex and
        // firstIndex values. For example, moving 0 to 2 with window counts 1, 2, 3 and a starting
        // firstIndex of 0 yields the order 2, 3, 1 with firstIndex 0, 2, 5.
        int index = Math.min(from, targetIndex);
        int max = Math.max(from, targetIndex);
        Item first = (Item) arrayList.get(index);
        // Read before the reorder, because the item at the lower index changes.
        int firstIndex = first.firstIndex;

        arrayList.add(targetIndex, (Item) arrayList.remove(from));

        for (int k = index; k <= max; k++) {
          Item item = (Item) arrayList.get(k);
          item.childIndex = k;
          item.firstIndex = firstIndex;
          firstIndex += item.source.timeline.base.getWindowCount();
        }
        sortableList.scheduleUpdate(null);
        break;
      }
      case 3: {
        Object obj = message.obj;
        int sdkInt = ExoUtil.SDK_INT;
        Move move = (Move) obj;
        // Code 3 replaces the segments outright with the payload.
        sortableList.segments = (Segments) (Object) move.payload;
        sortableList.scheduleUpdate(null);
        break;
      }
      case 4:
        // Code 4 carries no Move and only rebuilds the timeline.
        sortableList.updateTimeline();
        break;
      case 5: {
        Object obj = message.obj;
        int sdkInt = ExoUtil.SDK_INT;
        Set set = (Set) obj;
        // Code 5 hands the Set in obj to dispatchCompletion.
        sortableList.dispatchCompletion(set);
        break;
      }
      default:
        // Unknown codes throw here instead of returning false.
        throw new IllegalStateException();
    }
    return true;
  }
}
