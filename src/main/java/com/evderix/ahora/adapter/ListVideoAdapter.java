/*
 * Binds a list of VideoModels to item_row_video rows, turning each row's numeric estado into a
 * status text and icon and loading its medium image with Picasso. A row bound with estado 1 starts
 * its own Timer that calls ServiceManager.getDetailsVideo every 250 ms and drives the row's
 * progress bar from the answer. Whether a poller keeps running depends on position_status, a flag
 * per position, and on the Timer stored in the row's ViewHolder, which a rebind replaces. An
 * answer of -2 marks the video published and calls the CompletionListener. setList and stopPolling
 * change the flags from outside.
 */
package com.evderix.ahora.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evderix.ahora.R;
import com.evderix.ahora.models.VideoModels;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.view.TextViewCustom;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListVideoAdapter extends BaseAdapter {
    /**
     * Replaced as a whole by the constructor and setList. Rows are read by position, so
     * position_status entries line up with this list's indexes.
     */
    private List<VideoModels> list = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Activity activity;
    /**
     * One ServiceManager shared by every poller of this adapter.
     */
    private ServiceManager serviceManager;
    /**
     * Optional; when it is null, the -2 branch notifies nobody.
     */
    private CompletionListener completionListener;
    /**
     * One entry per row position, where 1 means a poller is active for that row and 0 means none
     * is. It is sized from the constructor's list and follows the list's length in setList.
     */
    private int[] position_status;

    /**
     * list must not be null, because its size sizes position_status; the adapter keeps the
     * caller's list object itself.
     */
    public ListVideoAdapter(List<VideoModels> list, Activity activity) {
        this.list = list;
        this.activity = activity;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        position_status = new int[list.size()];
        serviceManager = new ServiceManager(activity);
        // Every flag starts at 0, so no row counts as polling until it is bound in state 1.
        for(int i = 0; i < position_status.length; i++)
        {
            position_status[i] = 0;
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the model at position; an index outside the list throws.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means a fresh row, so its child views are looked up once and cached
        // in a ViewHolder stored as the tag. Otherwise the tagged holder is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_row_video, parent, false);
            holder = new ViewHolder();
            holder.title = (TextViewCustom) convertView.findViewById(R.id.title);
            holder.subtitle = (TextViewCustom) convertView.findViewById(R.id.subtitle);
            holder.estado = (TextViewCustom) convertView.findViewById(R.id.estado);

            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.icon_status = (ImageView) convertView.findViewById(R.id.icon_status);

            holder.wrapperProgress = (LinearLayout) convertView.findViewById(R.id.wrapper_progress);
            holder.title_status = (TextViewCustom) convertView.findViewById(R.id.title_status);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed and swallowed, so the row is returned partly
        // bound and the list keeps drawing.
        try {

            holder.title.setText(list.get(position).getTitulo());
            holder.title.setType(TextViewCustom.BOLD);
            holder.subtitle.setText(list.get(position).getDuracion());
            holder.subtitle.setType(TextViewCustom.LIGHT);
            // Defaults for every bind are subtitle shown and progress area hidden; only state 1
            // shows the progress area and hides the subtitle.
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.wrapperProgress.setVisibility(View.GONE);
            // A reused view drops the poller of the row it showed before.
            holder.timer = null;

            // This maps the server status code to the row text and icon. Code 1 is the only one
            // that polls, and unknown codes show empty text. Cases that leave the icon unset keep
            // whatever the recycled row had.
            switch (list.get(position).getEstado()) {
                case 0:
                    holder.estado.setText("Listo para convertir");
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    break;
                case 1:

                    // Each bind of a row in state 1 starts a new AsyncTask and Timer. Resetting
                    // position_status[position] to 0 or binding the view again stops them.
                    position_status[position] = 1;

                    holder.estado.setText("Convirtiendo...");
                    holder.wrapperProgress.setVisibility(View.VISIBLE);
                    holder.subtitle.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    //Obtengo detalles del video
                    final VideoModels video = list.get(position);
                    // This Timer is both the poller and its identity token: holder.timer == timer
                    // later tells whether this view still belongs to this bind.
                    final Timer timer = new Timer();
                    holder.timer = timer;
                    // doInBackground only schedules the Timer and returns at once; the polling
                    // itself runs on the Timer's own thread.
                    new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // Polling goes on only while this position is flagged 1 and the
                                    // view still shows this row. The first tick that finds otherwise
                                    // cancels this Timer, so every poller for the position stops
                                    // after −2 is reported.
                                    if(position_status[position] == 1 && holder.timer == timer) {
                                        // A request goes out on every tick, 250 ms apart, whether
                                        // or not the previous answer has arrived, and it carries
                                        // the video's id and duracion_s.
                                        serviceManager.getDetailsVideo(new ServiceManager.ServiceManagerHandler<Integer>() {

                                            @Override
                                            public void loaded(Integer data) {
                                                super.loaded(data);
                                                // An answer that comes once the view shows another
                                                // row, or once −2 has published the video, is dropped.
                                                if (holder.timer != timer || video.getEstado() != 1) {
                                                    return;
                                                }
                                                // The answer is read as progress in two bands.
                                                // Example: 1050 gives percent 49 with the
                                                // Transcoding label, and 2075 gives 74 with the
                                                // second label. 1000, 2000 and anything at or below
                                                // 1000 other than -2 change nothing on the row.
                                                if (data > 1000 && data < 2000) {
                                                    int percent = data - 1001;
                                                    holder.title_status.setText("Transcoding");
                                                    holder.progressBar.setProgress(percent);
                                                    Log.e("Porcentaje", "-> " + percent);
                                                } else if (data > 2000) {
                                                    holder.title_status.setText("Generando Miniaturas");
                                                    int percent = data - 2001;
                                                    holder.progressBar.setProgress(percent);
                                                    Log.e("Porcentaje", "-> " + percent);
                                                } else if (data == -2) {
                                                    // The flag and the model's estado are both reset
                                                    // here, so a rebind shows the video as published
                                                    // and does not poll again.
                                                    position_status[position] = 0;
                                                    video.setEstado(2);
                                                    holder.estado.setText("Video publicado");
                                                    holder.wrapperProgress.setVisibility(View.GONE);
                                                    holder.subtitle.setVisibility(View.VISIBLE);
                                                    holder.icon_status.setImageResource(R.drawable.ic_check_circle_black_18dp);
                                                    if (completionListener != null) {
                                                        completionListener.completion();
                                                    }
                                                    Log.e("Porcentaje", "-> " + data);
                                                }
                                            }

                                            @Override
                                            public void error(String error) {
                                                super.error(error);
                                                Log.e("getDetailsVideo error", "-> " + error);
                                            }
                                        }, video.getId(), video.getDuracion_s());
                                    }
                                    else
                                    {
                                        // The only place a poller's Timer is cancelled, so polling
                                        // stops one tick after the flag is cleared or the view is
                                        // rebound, including after -2.
                                        timer.cancel();
                                    }
                                }
                            };
                            // The first run is immediate (delay 0), then one every 250 ms until
                            // the task cancels the Timer.
                            timer.schedule(timerTask, 0, 250);
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            super.onProgressUpdate(values);

                            int valor = values[0];

                            if(valor == 102)
                            {
                                list.get(position).setEstado(2);
                                ListVideoAdapter.this.notifyDataSetChanged();
                            }
                            else {

                                holder.progressBar.setProgress(valor);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



                    break;
                case 2:
                    holder.estado.setText("Video publicado");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.icon_status.setImageResource(R.drawable.ic_check_circle_black_18dp);
                    break;
                case 3:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("Video de Youtube");
                    break;
                case 4:
                    holder.estado.setText("Procesando URL para descargar");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    break;
                case 5:
                    holder.estado.setText("Descargando desde la URL");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_file_download_black_18dp);
                    break;
                case 6:
                    holder.estado.setText("Procesando URL de Youbtube");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    break;
                case 7:
                    holder.estado.setText("Descargando video de Youtube");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_file_download_black_18dp);
                    break;
                case 8:
                    // Shows no status text, the same as an unknown code.
                    holder.estado.setText("");
                    break;
                case 9:
                    holder.estado.setText("Subiendo video...");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_file_upload_black_18dp);
                    break;
                case 10:
                    holder.estado.setText("Procesando URL de Twitter");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    break;
                case 11:
                    holder.estado.setText("Descargando desde Twitter");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_file_download_black_18dp);
                    break;
                case 12:
                    holder.estado.setText("Procesando URL de Facebook");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    break;
                case 13:
                    holder.estado.setText("Descargando desde Facebook");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_file_download_black_18dp);
                    break;
                case 14:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("Creando Archivo");
                    break;
                case 15:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("Generando preview");
                    break;
                case 16:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("Preview generada");
                    break;
                case 17:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("Video de Vimeo");
                    break;
                case 18:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("Procesando URL de Vimeo");
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    break;
                case 19:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("Descargando desde Vimeo");
                    holder.icon_status.setImageResource(R.drawable.ic_file_download_black_18dp);
                    break;
                case 100:
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.estado.setText("En proceso...");
                    holder.icon_status.setImageResource(R.drawable.ic_sync_black_18dp);
                    break;
                // Shows the error icon; like every code except 1, it starts no poller.
                case 404:
                    holder.estado.setText("Error general");
                    holder.wrapperProgress.setVisibility(View.GONE);
                    holder.icon_status.setImageResource(R.drawable.ic_error_black_18dp);
                    break;
                default:
                    holder.estado.setText("");
                    break;

            }

            // When the medium image URL is empty, nothing is loaded and the picture is cleared,
            // so a recycled row does not keep the previous row's. A null getImagenes() or
            // getMedium() throws and is caught below.
            if (!list.get(position).getImagenes().getMedium().isEmpty()) {
                // Picasso loads asynchronously into the row's ImageView, and a new load into the
                // same ImageView replaces any earlier request for it.
                Picasso.with(activity)
                        .load(list.get(position).getImagenes().getMedium())
                        .into(holder.image);
            } else {
                // Cancelling matters for recycled views, because a load still pending for the
                // previous row would otherwise land in this image after it is cleared.
                Picasso.with(activity).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * This replaces the rows. position_status takes the new list's length and keeps the flags of
     * rows already flagged, and calling notifyDataSetChanged is left to the caller.
     */
    public void setList(List<VideoModels> list) {
        this.list = list;
        // Example: 5 flags and a new list of 3 keep flags 0 to 2 and drop the rest, while a new
        // list of 7 keeps all 5 and adds two 0 flags. Flags follow positions, not videos, so in a
        // reordered list a flag applies to whatever video now sits at that index.
        position_status = Arrays.copyOf(position_status, list.size());
    }

    /**
     * Stops the pollers of every row, as the list's screen goes away.
     */
    public void stopPolling() {
        // With every flag at 0, each running poller cancels its Timer on its next tick, within
        // about 250 ms. A later bind of a row in state 1 sets its flag to 1 again and starts a new
        // poller.
        Arrays.fill(position_status, 0);
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Child views of one row, looked up once per inflated view and reused across binds. timer
     * holds the Timer of the bind that owns this view now, or null when that bind does not poll.
     */
    public class ViewHolder {
        private TextViewCustom title;
        private TextViewCustom subtitle;
        private TextViewCustom estado;
        private ImageView image;
        private ImageView icon_status;
        private LinearLayout wrapperProgress;
        private TextViewCustom title_status;

        private ProgressBar progressBar;
        private Timer timer;
    }

    /**
     * Called from the loaded handler when a polled row gets -2. The estado of 2 set just before
     * makes later answers for that video return early, so each finishing video calls it once.
     */
    public interface CompletionListener {
        void completion();
    }
}
