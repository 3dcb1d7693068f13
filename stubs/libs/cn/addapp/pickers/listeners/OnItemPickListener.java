package cn.addapp.pickers.listeners;

/**
 * Stand-in for AndroidPicker's single-choice callback (cn.addapp.pickers, not served).
 */
public interface OnItemPickListener<T> {

    void onItemPicked(int index, T item);
}
