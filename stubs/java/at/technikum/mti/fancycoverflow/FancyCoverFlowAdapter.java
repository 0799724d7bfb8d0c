// Stand-in for FancyCoverFlow's FancyCoverFlowAdapter (at.technikum.mti.fancycoverflow), a library
// not served here: an adapter whose items come from getCoverFlowItem.
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Returns the item itself, unlike the library, which wraps it in a
        // FancyCoverFlowItemWrapper.
        return getCoverFlowItem(position, convertView, parent);
    }

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
