package dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.AbsFragment;
import cn.m4399.operate.CutoutInfo;

/**
 * Base for fragments that readjust the host window through CutoutInfo once their view exists.
 */
public abstract class BaseSupportFragment extends AbsFragment {
    /**
     * The flags the page runs with; subclasses set them when attached.
     */
    private int flags;

    protected void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CutoutInfo.adjustWindow(getActivity());
    }
}
