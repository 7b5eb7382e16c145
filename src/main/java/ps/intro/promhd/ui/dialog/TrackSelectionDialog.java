/*
 * Builds a list dialog from the track names and reports a tap back as its index and ListItem.
 * setTracks and setOnTrackSelectListener must be called before the dialog is created, because
 * onCreateDialog reads both then. The tap index maps straight back into the same list.
 */
package ps.intro.promhd.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ps.intro.myhdtv.R;
import ps.intro.promhd.data.model.ListItem;

/**
 * Lists the audio tracks by name; choosing one reports its position and item to the listener.
 */
public class TrackSelectionDialog extends DialogFragment {
    /**
     * Starts empty, so a dialog built without setTracks shows a title and no items.
     */
    private List<ListItem> tracks = new ArrayList<ListItem>();
    private TrackSelectListener listener;

    public void setTracks(List<ListItem> tracks) {
        // The given list itself is kept, so changes the caller makes to it before the dialog is
        // built show up in the names.
        this.tracks = tracks;
    }

    public void setOnTrackSelectListener(TrackSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Names are copied in list order, so index i in the dialog is tracks.get(i).
        String[] names = new String[tracks.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = tracks.get(i).name;
        }

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.txt_audio_tracks).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, a tap only closes the dialog.
                if (listener != null) {
                    listener.onTrackSelected(which, tracks.get(which));
                }
            }
        }).create();
    }

    public interface TrackSelectListener {
        void onTrackSelected(int position, ListItem item);
    }
}
