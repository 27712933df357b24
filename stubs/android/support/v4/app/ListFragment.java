/*
 * Stand-in for the support library's android.support.v4.app.ListFragment: a fragment showing a
 * ListView (its own, or the android.R.id.list in the subclass's layout) whose item clicks come
 * to onListItemClick.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class ListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a bare ListView, without the library's empty text and progress views.
        ListView view = new ListView(getContext());
        view.setId(android.R.id.list);
        return view;
    }

    @Override
    void viewCreated(View view) {
        ListView list = view instanceof ListView ? (ListView) view : (ListView) view.findViewById(android.R.id.list);
        if (list == null) throw new RuntimeException("Content has no ListView with id android.R.id.list");
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
