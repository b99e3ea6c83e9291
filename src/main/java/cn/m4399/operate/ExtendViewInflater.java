package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Fills the extend area of a carrier's auth page (other login ways) with the options' layout.
 */
class ExtendViewInflater {

    static void inflate(ViewGroup container, int layoutRes) {
        if (container == null || layoutRes == 0) {
            return;
        }
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(layoutRes, container, true);
    }
}
