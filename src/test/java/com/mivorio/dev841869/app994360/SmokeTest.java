package com.mivorio.dev841869.app994360;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @SuppressWarnings("unchecked")
    @Test
    public void opens() throws Exception {
        for (Class<? extends Activity> c : new Class[] {Audio551942.class, Audio551939.class, Audio551944.class}) {
            Host host = new Host();
            Activity a = host.launch(c).get();
            RecyclerView rv = a.findViewById(R.id.recycler);
            System.out.println(c.getSimpleName() + " title=" + a.getTitle() + " rows=" + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount())
                + " status=" + ((TextView) a.findViewById(R.id.track_title)).getText());
            if (rv.getAdapter() != null) for (int i = 0; i < rv.getAdapter().getItemCount(); i++) System.out.println("   " + ((PlaylistAdapter) rv.getAdapter()).getItem(i).title + " " + ((PlaylistAdapter) rv.getAdapter()).getItem(i).url);
        }
    }
}
