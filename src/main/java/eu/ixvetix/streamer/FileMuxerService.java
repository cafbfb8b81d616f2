/*
 * Background service that merges a separate AAC audio file and a video file into one MP4 file with
 * mp4parser. It trims the start of the audio so that the audio is no longer than the video.
 * RtmpStreamer is told when the work starts and ends. The intent supplies the three file paths,
 * and both input files are deleted after the output is written.
 */
package eu.ixvetix.streamer;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileMuxerService extends IntentService {
    private static final String TAG = "FileMuxerService";

    public FileMuxerService() { super("FileMuxerService");  }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Bundle extras = workIntent.getExtras();
        // muxFiles needs all three extras set to file paths.
        String audioFile = extras.getString("audio_file");
        String videoFile = extras.getString("video_file");
        String movieFile = extras.getString("movie_file");

        muxFiles(audioFile, videoFile, movieFile);
    }

    private void muxFiles(String audioFilePath, String videoFilePath, String outputFilePath) {
        try {
            // notifyCreationEnded is called only at the end of the success path; after an
            // exception only the stack trace is printed.
            RtmpStreamer.getInstance().notifyCreationStarted();
            String durAudio, durVideo;
            File fileAudio = new File(audioFilePath);
            File fileVideo = new File(videoFilePath);

            //Get audio file duration
            MediaMetadataRetriever mp = new MediaMetadataRetriever();
            mp.setDataSource(getApplicationContext(), Uri.fromFile(fileAudio));
            // Durations are read in milliseconds from the file metadata.
            durAudio = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durAudio = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeInmillisecAudio = Long.parseLong( durAudio );

            //Get video file duration
            mp.setDataSource(getApplicationContext(), Uri.fromFile(fileVideo));
            durVideo = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeInmillisecVideo = Long.parseLong( durVideo );
            // One retriever serves both files and is released after the second duration is read.
            mp.release();

            //Process audio
            AACTrackImpl audioTrack = new AACTrackImpl(new FileDataSourceImpl(fileAudio));
            Movie video = MovieCreator.build(videoFilePath);

            //Adjust offset
            long diff = timeInmillisecAudio - timeInmillisecVideo;
            // Audio shorter than the video is added unchanged, otherwise samples are cut from the
            // start. Example: 10000 ms of audio with 430 samples gives 43.0 per second, and a 500
            // ms diff removes (int)(0.5 * 43.0) = 21 samples.
            if (diff < 0) {
                video.addTrack(audioTrack);
            } else {
                int totalSamples = audioTrack.getSamples().size();
                double samplePerSeconds = totalSamples / (timeInmillisecAudio / 1000.0);
                // A diff of 0 also takes this branch and removes no samples.
                int samplesToRemoveFromBeginning = (int) ((diff / 1000.0) * samplePerSeconds);
                // CroppedTrack keeps the samples from the first kept sample up to totalSamples.
                video.addTrack(new CroppedTrack(audioTrack, samplesToRemoveFromBeginning, totalSamples));
            }

            DefaultMp4Builder builder = new DefaultMp4Builder();
            Container out = builder.build(video);
            // The stream is closed in finally, even when writing the container fails.
            FileOutputStream fos = new FileOutputStream(outputFilePath);
            FileChannel fc = fos.getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                fos.close();
            }
            // Closing the tracks closes the input files they read.
            for (Track track : video.getTracks()) {
                track.close();
            }
            //Clean up
            fileAudio.delete();
            fileVideo.delete();
            RtmpStreamer.getInstance().notifyCreationEnded();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
