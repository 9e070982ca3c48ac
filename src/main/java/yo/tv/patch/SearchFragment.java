package yo.tv.patch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.SearchSupportFragment;

import java.lang.reflect.Field;

/**
 * Leanback's search fragment with its speech auto-start open to subclasses: a subclass clears
 * autoStartRecognition before super.onCreateView, and the recognizer then does not start by itself
 * when the results provider is set (the library keeps that flag to its own package).
 */
public class SearchFragment extends SearchSupportFragment {
    protected boolean autoStartRecognition = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (!autoStartRecognition) {
            disableAutoStart();
        }
        return view;
    }

    /** Starts listening for a spoken query (the remote's search key). */
    public void startVoiceSearch() {
        startRecognition();
    }

    private void disableAutoStart() {
        try {
            Field field = SearchSupportFragment.class.getDeclaredField("mAutoStartRecognition");
            field.setAccessible(true);
            field.setBoolean(this, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Leanback search fragment without mAutoStartRecognition", e);
        }
    }
}
