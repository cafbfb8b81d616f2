/*
 * Lists the user's videos from ServiceManager in a pull-to-refresh ListView and keeps reloading
 * while some are still in estado 0. onCreateView shows a loading dialog, creates the service
 * manager and a Timer, loads the data and wires the listeners. Each accepted response either fills
 * or refreshes the adapter, or shows the no-content view. Reloads come from three places: the
 * Timer, the adapter's completion callback and a pull to refresh, which also resets count. Tapping
 * a row plays estado-2 videos and explains other states with a toast.
 */
package com.evderix.ahora.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.evderix.ahora.R;
import com.evderix.ahora.activities.PlayerActivity;
import com.evderix.ahora.adapter.ListVideoAdapter;
import com.evderix.ahora.models.VideoModels;
import com.evderix.ahora.service.ServiceManager;

import dmax.dialog.SpotsDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListFragment extends Fragment {

    /**
     * Ceiling for count. Once count reaches 240, every later successful response is ignored until
     * a pull to refresh resets it. With one estado-0 item per response, that allows 240 timed
     * reloads.
     */
    public static final int LIMIT = 240;
    private Activity activity;
    private ListView listView;
    private ListVideoAdapter adapter;
    private ServiceManager serviceManager;
    /**
     * Last non-empty response, which row clicks index into. It stays null until then, so earlier
     * taps do nothing, and an empty response leaves the old list in place.
     */
    private List<VideoModels> list;
    private PullRefreshLayout layout;

    private AlertDialog progressDialog;
    private RelativeLayout wrapperNoContent;
    /**
     * Number of estado-0 items seen across responses since the view was created or last refreshed.
     */
    private int count = 0;
    /**
     * One Timer per view: onDestroyView cancels it and onCreateView makes a new one, because a
     * cancelled Timer accepts no more tasks.
     */
    private Timer timer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_fragment, container, false);

        wrapperNoContent = (RelativeLayout) rootView.findViewById(R.id.wrapper_no_content);
        listView = (ListView) rootView.findViewById(R.id.listview);
        layout = (PullRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(3);

        progressDialog = new SpotsDialog(activity);
        progressDialog.setTitle("Cargando...");
        // Shown until the first accepted response or an error dismisses it.
        progressDialog.show();

        serviceManager = new ServiceManager(activity);
        timer = new Timer();
        loadData();
        attachListener();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reloads and the rows' polling end with the view; onCreateView starts them again.
        timer.cancel();
        if (adapter != null) {
            adapter.stopPolling();
        }
    }

    public void loadData(){
        // The "0" argument is passed unchanged on every call, including reloads.
        serviceManager.getListVideos(new ServiceManager.ServiceManagerHandler<VideoModels>() {
            @Override
            public void loaded(List<VideoModels> data) {
                super.loaded(data);

                // At or above LIMIT, or once the view is gone, the whole response is dropped. The
                // list, the empty view, the refresh indicator and the progress dialog are left as
                // they are.
                if(count < ListFragment.LIMIT && getView() != null) {
                    if (data != null) {
                        if (!data.isEmpty()) {
                            list = data;
                            wrapperNoContent.setVisibility(View.GONE);
                            // The adapter is built once and later responses swap its list in
                            // place. Its completion callback starts another load.
                            if (adapter == null) {
                                adapter = new ListVideoAdapter(data, activity);
                                adapter.setCompletionListener(new ListVideoAdapter.CompletionListener() {
                                    @Override
                                    public void completion() {
                                        loadData();
                                    }
                                });
                                listView.setAdapter(adapter);
                            } else {
                                adapter.setList(data);
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            // An empty response shows the no-content view but leaves the adapter
                            // showing the previous rows.
                            wrapperNoContent.setVisibility(View.VISIBLE);
                        }
                        // Each estado-0 item adds one to count and schedules its own reload in 1
                        // second. A response with 3 such items triggers 3 reloads and reaches
                        // LIMIT 3 times faster. The reloads run on the view's one Timer thread,
                        // and loadData is called from that thread.
                        int size = data.size();
                        for (int i = 0; i < size; i++) {
                            if (data.get(i).getEstado() == 0) {
                                count++;
                                Log.e("Listo para procesar ", "-> " + i);

                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        loadData();
                                    }
                                }, 1000);
                            }
                        }
                    }else{
                        wrapperNoContent.setVisibility(View.VISIBLE);
                    }

                    layout.setRefreshing(false);
                    progressDialog.dismiss();
                }

            }

            @Override
            public void error(String error) {
                super.error(error);
                layout.setRefreshing(false);
                wrapperNoContent.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
        }, "0");
    }

    public void attachListener(){


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if(list != null){
                    // estado 2 opens PlayerActivity with the item's direct URL under the "url"
                    // extra. Estado 0, estado 1 and any other value only show a toast.
                    if(list.get(position).getEstado() == 2) {
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        intent.putExtra("url", list.get(position).getUrlDirecta());
                        startActivity(intent);
                    }else if(list.get(position).getEstado() == 0){
                        Toast.makeText(activity, "El video esta listo para convertir", Toast.LENGTH_SHORT).show();
                    }else if(list.get(position).getEstado() == 1) {
                        Toast.makeText(activity, "El video se esta convirtiendo", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(activity, "Por el momento no se puede reproducir este video", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing count lets responses through again after LIMIT was reached.
                count = 0;
                loadData();
            }
        });
    }
}
