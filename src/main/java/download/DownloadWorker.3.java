package download;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.aspsine.multithreaddownload.DownloadInfo;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadWorker implements DownloadTask, ProgressMonitor.ProgressListener, TaskControl.Stoppable {
  public volatile int stateCode;
  public ProgressMonitor progressMonitor;
  public ExecutorService executor;
  public ExecutorService ioExecutor;
  public boolean started = false;
  public volatile long downloadedLength = 0L;
  public final AtomicBoolean cancelled = new AtomicBoolean(false);
  public final AtomicBoolean finished = new AtomicBoolean(false);
  public final Object lock = new Object();
  public long lastProgressTime = 0L;
  public int retryCount = 0;
  public final DownloadRequest request;
  public final WeakReference<Context> contextRef;
  public final DownloadListener2 listener;
  public final DownloadDatabase database;
  public final String taskName;
  public final DownloadTask.DownloadCallback callback;
  public final DownloadInfo info;

  public static class DownloadException extends Exception {
    public DownloadException(Throwable e) {
      super(e);
    }
  }

  public final DownloadFile convert(DownloadFile video, DownloadFile audio, List<DownloadFile> totalVideoList, List<DownloadFile> totalAudioList, DownloadFile resultFile, AtomicLong startTime) throws Exception {
    try {
      DownloadFile output = resultFile;
      DownloadFile fileVideo = null;
      DownloadFile fileAudio = null;
      boolean shouldDeleteVideo = true;
      boolean shouldDeleteAudio = true;
      try {
        if (!DownloadUtils.isFfmpegReady(false)) {
          throw new Exception("FFmpeg not found");
        }
        // The converting state is stored in the field, the info and the database, and progress is
        // reset, all before waiting for the shared flag.
        stateCode = 152;
        info.ۦۦۦ(152);
        database.updateState(info.ۦۛ۟(), stateCode);
        updateProgress(stateCode, 0.0F);
        boolean useStorageFramework = !resultFile.isContentUri();
        // Taken as seconds and turned into whole milliseconds, e.g. 12.5 gives 12500; zero or less
        // means no progress callback is installed.
        long duration = (long) (info.ۦۚ۬() * 1000.0);

        // Only one conversion runs at a time
        boolean convert_ts_ffmpeg;
        // Polls every 20 ms until no other conversion holds the shared flag; the flag is cleared
        // only in the finally block below, so every path out of this block releases it.
        while (true) {
          AtomicBoolean converting = DownloadUtils.converting;
          if (!converting.get()) {
            converting.set(true);
            // Read once while holding the flag; when true, a failed single-stream copy keeps the
            // downloaded stream as a .ts file instead of failing.
            convert_ts_ffmpeg = DownloadUtils.getPreferences(getContext()).getBoolean("idm_convert_ts_files_ffmpeg_error", true);
            break;
          }
          SystemClock.sleep(20L);
        }

        try {
          FFmpegKitConfig.ۦۖ۠();
          try {
            if (duration > 0L) {
              FFmpegKitConfig.ۦۖۡ(statistics -> reportProgress(startTime, duration, statistics));
            }

            // Pick the audio extension from the codec of the first audio stream
            String audioExtension = ".aac";
            if (audio != null) {
              try {
                MediaInfo mediaInfo;
                if (totalAudioList.size() > 0) {
                  mediaInfo = probeList(totalAudioList);
                } else {
                  mediaInfo = MediaProber.probe(audio.getPath("r")).getMediaInfo();
                }
                if (mediaInfo != null && mediaInfo.getStreams() != null) {
                  for (StreamInfo stream : mediaInfo.getStreams()) {
                    // Only the first audio stream with a codec name decides, e.g. "MP3" gives
                    // ".mp3" and "vorbis" gives ".ogg".
                    if (DownloadUtils.isMatch(stream.getCodecType(), "audio") && !TextUtils.isEmpty(stream.getCodecName())) {
                      if (stream.getCodecName().equalsIgnoreCase("vorbis")) {
                        audioExtension = ".ogg";
                      } else {
                        audioExtension = "." + stream.getCodecName().toLowerCase();
                      }
                      break;
                    }
                  }
                } else if (!audio.isLocalFile()) {
                  fileAudio = createAudioOutput(audio);
                }
              } catch (Throwable e) {
                e.printStackTrace();
              }
            }
            // Audio-only output never keeps an ac3 or eac3 extension.
            if (video == null && DownloadUtils.equalsAny(audioExtension, ".eac3", ".ac3")) {
              audioExtension = ".aac";
            }

            // In this mode the result is written to an "_ofile" file in the output directory and
            // returned; otherwise the method returns null.
            if (useStorageFramework) {
              output = new DownloadFile(DownloadUtils.getOutputDirectory(getContext()), info.ۦۛ۟() + "_ofile" + (video != null ? ".mp4" : audioExtension));
            } else if (video == null && !DownloadUtils.isMatch(info.ۦۘ۬(), audioExtension)) {
              String newName = resultFile.buildFileName(audioExtension);
              output = new DownloadFile(resultFile.getDirectory(), newName);
              info.ۦۥۨ(newName);
              info.ۦۥۨ(DownloadUtils.resolveFileName(getContext(), info, false));
              database.updateInfo(info);
              listener.onDownloadFinished(info.ۦۗۦ(), info.ۦۘۖ(), info.ۦۛ۬());
            }

            // Clears any leftover output from an earlier attempt before ffmpeg writes to it.
            output.delete();
            DownloadFile videoSource = video;
            DownloadFile audioSource = audio;
            int resultCode;
            if (video != null && audio != null) {
              // Audio and video are prepared separately, then merged into the output
              if (totalAudioList.size() > 0 || (fileAudio == null && audio.isLocalFile())) {
                if (!audio.isContentUri()) {
                  fileAudio = new DownloadFile(DownloadUtils.getOutputDirectory(getContext()), info.ۦۛ۟() + "_ofile_a" + audioExtension);
                } else {
                  fileAudio = new DownloadFile(audio.getPathWithoutExtension() + audioExtension);
                }
              } else if (fileAudio == null) {
                fileAudio = createAudioOutput(audio);
              }

              if (totalVideoList.size() > 0 || video.isLocalFile()) {
                if (!video.isContentUri()) {
                  fileVideo = new DownloadFile(DownloadUtils.getOutputDirectory(getContext()), info.ۦۛ۟() + "_ofile_v.mp4");
                } else {
                  fileVideo = new DownloadFile(video.getPathWithoutExtension() + ".mp4");
                }
              } else {
                fileVideo = createVideoOutput(video);
              }

              int audioResult;
              // Without a segment list a local audio source is used as-is, so it must never be
              // deleted as an intermediate.
              if (totalAudioList.size() <= 0) {
                if (audio.isLocalFile()) {
                  fileAudio = audio;
                }
                shouldDeleteAudio = false;
                audioResult = 0;
              } else {
                DownloadFile list = null;
                try {
                  // A random name keeps each list file separate, and the finally block removes it
                  // even when ffmpeg throws.
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalAudioList);
                  // "-safe 0" lets the concat list hold absolute paths.
                  audioResult = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", fileAudio.getPath("w")}).getReturnCode().getValue();
                  // The retry drops the AAC bitstream filter, which fails on streams that are not
                  // ADTS AAC; the partial output is deleted and the list is written again first.
                  if (audioResult != 0) {
                    fileAudio.delete();
                    writeConcatList(list, totalAudioList);
                    audioResult = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", fileAudio.getPath("w")}).getReturnCode().getValue();
                  }
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
                shouldDeleteAudio = true;
              }
              // A failed audio step removes the video output as well, but removes the audio file
              // only when it is an intermediate and not the source.
              if (audioResult != 0) {
                if (fileVideo != null) {
                  fileVideo.delete();
                }
                if (shouldDeleteAudio) {
                  fileAudio.delete();
                }
                throw new Exception("Error converting Audio");
              }

              int videoResult;
              // Without a segment list a local video source is used as-is, so it must never be
              // deleted as an intermediate.
              if (totalVideoList.size() <= 0) {
                if (video.isLocalFile()) {
                  fileVideo = video;
                }
                videoResult = 0;
                shouldDeleteVideo = false;
              } else {
                DownloadFile list = null;
                try {
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalVideoList);
                  videoResult = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:v", "copy", fileVideo.getPath("w")}).getReturnCode().getValue();
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
                shouldDeleteVideo = true;
              }
              if (videoResult != 0) {
                if (shouldDeleteVideo) {
                  fileVideo.delete();
                }
                if (shouldDeleteAudio) {
                  fileAudio.delete();
                }
                throw new Exception("Error converting Video");
              }

              // The concatenated intermediates are handed to this call, so the finally block must
              // not delete them.
              if (totalVideoList.size() > 0 || totalAudioList.size() > 0) {
                shouldDeleteVideo = false;
                shouldDeleteAudio = false;
                convertInternal(151, DownloadUtils.combine(totalVideoList, totalAudioList), true, startTime);
              }

              // The three merge attempts drop first the explicit stream maps, then the AAC
              // bitstream filter, each one less strict than the last.
              String[] command = new String[]{"-y", "-i", fileVideo.getPath("r"), "-i", fileAudio.getPath("r"), "-c", "copy", "-map", "0:v:0", "-map", "1:a:0", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")};
              resultCode = FfmpegRunner.run(command).getReturnCode().getValue();
              if (resultCode != 0) {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", fileVideo.getPath("r"), "-i", fileAudio.getPath("r"), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
              }
              if (resultCode != 0) {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", fileVideo.getPath("r"), "-i", fileAudio.getPath("r"), "-c", "copy", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
              }
              // Intermediates are removed only after a successful merge; on failure the finally
              // block removes only those whose delete flags are still set.
              if (resultCode == 0) {
                fileVideo.delete();
                fileAudio.delete();
              }
            } else if (audio != null) {
              if (totalAudioList.size() > 0) {
                DownloadFile list = null;
                try {
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalAudioList);
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", output.getPath("w")}).getReturnCode().getValue();
                  if (resultCode != 0) {
                    writeConcatList(list, totalAudioList);
                    resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", output.getPath("w")}).getReturnCode().getValue();
                  }
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
              } else {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", audio.getPath("r"), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", output.getPath("w")}).getReturnCode().getValue();
                if (resultCode != 0) {
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-i", audio.getPath("r"), "-c:a", "copy", output.getPath("w")}).getReturnCode().getValue();
                }

                // Output shorter than 90% of the input counts as a failed copy
                boolean outputTooShort = false;
                if (resultCode == 0) {
                  try {
                    MediaInfo inputInfo = MediaProber.probe(audio.getPath("r")).getMediaInfo();
                    if (inputInfo != null) {
                      MediaInfo outputInfo = MediaProber.probe(output.getPath("r")).getMediaInfo();
                      outputTooShort = outputInfo != null && (DownloadUtils.clampToMin(outputInfo.getDuration(), 0.0) > 0.0
                          && DownloadUtils.clampToMin(outputInfo.getDuration(), 0.0) < DownloadUtils.clampToMin(inputInfo.getDuration(), 0.0) * 0.9);
                    }
                  } catch (Throwable e) {
                    outputTooShort = false;
                  }
                }

                // On a failed copy the .ts fallback depends on the preference; on a successful
                // copy it is taken only when the output came out too short.
                if (resultCode != 0 ? convert_ts_ffmpeg : outputTooShort) {
                  // Keep the downloaded stream as a .ts file instead
                  output.delete();
                  String oldPath = info.ۦۗۦ();
                  String oldName = info.ۦۘۖ();
                  String newName = DownloadUtils.getUniqueFileName(info.ۦۗۦ(), info.ۦۙ۬(".ts"));
                  File newFile = new File(info.ۦۗۦ(), newName);
                  // If the source already sits at the unique .ts path, only the name is updated;
                  // otherwise the info points at the source file itself.
                  if (audio.matchesPath(newFile.getAbsolutePath())) {
                    info.ۦۥۨ(newName);
                    if (useStorageFramework) {
                      output = new DownloadFile(newFile);
                    }
                  } else if (!useStorageFramework) {
                    info.ۦۤۖ(audio.getDirectory());
                    info.ۦۥۨ(audio.getName());
                  } else {
                    info.ۦۥۨ(newName);
                    output = new DownloadFile(audio.getFile());
                  }
                  database.updateInfo(info);
                  DownloadUtils.moveFile(oldPath, oldName, true);
                  listener.onDownloadFinished(info.ۦۗۦ(), info.ۦۘۖ(), info.ۦۛ۬());
                  resultCode = 0;
                  // Cleared so the kept stream, now the result, is not deleted with the other
                  // sources after success.
                  audioSource = null;
                }
              }
            } else {
              // At least one of audio or video is required.
              if (video == null) {
                throw new Exception("Audio or Video not found");
              }
              if (totalVideoList.size() > 0) {
                DownloadFile list = null;
                try {
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalVideoList);
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                  if (resultCode != 0) {
                    writeConcatList(list, totalVideoList);
                    resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c", "copy", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                  }
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
              } else {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", video.getPath("r"), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                if (resultCode != 0) {
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-i", video.getPath("r"), "-c", "copy", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                }
                if (resultCode != 0 && convert_ts_ffmpeg) {
                  // Keep the downloaded stream as a .ts file instead
                  output.delete();
                  String oldPath = info.ۦۗۦ();
                  String oldName = info.ۦۘۖ();
                  String newName = DownloadUtils.getUniqueFileName(info.ۦۗۦ(), info.ۦۙ۬(".ts"));
                  File newFile = new File(info.ۦۗۦ(), newName);
                  if (video.matchesPath(newFile.getAbsolutePath())) {
                    info.ۦۥۨ(newName);
                    if (useStorageFramework) {
                      output = new DownloadFile(newFile);
                    }
                  } else if (useStorageFramework) {
                    info.ۦۥۨ(newName);
                    output = new DownloadFile(video.getFile());
                  } else {
                    info.ۦۤۖ(video.getDirectory());
                    info.ۦۥۨ(video.getName());
                  }
                  database.updateInfo(info);
                  DownloadUtils.moveFile(oldPath, oldName, true);
                  listener.onDownloadFinished(info.ۦۗۦ(), info.ۦۘۖ(), info.ۦۛ۬());
                  resultCode = 0;
                  // Cleared so the kept stream, now the result, is not deleted with the other
                  // sources after success.
                  videoSource = null;
                }
              }
            }

            // The message names Video whenever a video source is still set, even if the audio step
            // failed.
            if (resultCode != 0) {
              throw new Exception("Error converting " + (videoSource != null ? "Video" : "Audio"));
            }
            updateProgress(stateCode, 100.0F);
            // Sources are removed only after a conversion that succeeded or fell back to .ts.
            DownloadUtils.deleteQuietly(videoSource);
            DownloadUtils.deleteQuietly(audioSource);
          } finally {
            // Always cleared so a later run does not report statistics into this worker.
            FFmpegKitConfig.ۦۖۢ();
            FFmpegKitConfig.ۦۖۡ(null);
          }
        } finally {
          DownloadUtils.converting.set(false);
        }
        return useStorageFramework ? output : null;
      } catch (Throwable e) {
        // DownloadException maps to state 151 and any other failure to 155; the partial output is
        // removed before the error is thrown again.
        int code = e instanceof DownloadException ? 151 : 155;
        stateCode = code;
        info.ۦۦۦ(code);
        output.delete();
        throw e;
      } finally {
        // A flag is false when the file is a source or has been handed to another step, so only
        // intermediates are deleted here.
        if (shouldDeleteVideo) {
          DownloadUtils.deleteQuietly(fileVideo);
        }
        if (shouldDeleteAudio) {
          DownloadUtils.deleteQuietly(fileAudio);
        }
      }
    } catch (Throwable undeclared) {
      throw rethrowUnchecked(undeclared);
    }
  }
}
