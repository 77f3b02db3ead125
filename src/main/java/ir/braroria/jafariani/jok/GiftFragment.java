/*
 * Displays a static page: it inflates the frog_gift layout into the container without attaching it
 * and adds no data or listeners.
 */
package ir.braroria.jafariani.jok;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GiftFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frog_gift, container, false);
    }
}
