/*
 * Runs voice usage settlement from JobScheduler; the job stays running until VoiceUsageWorker
 * calls back, then finishes without rescheduling.
 */
package top.fenmetor.justsay;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** 通过 JobScheduler 运行语音用量结算任务。 */
public final class VoiceUsageJobService extends JobService {
  @Override
  public boolean onStartJob(JobParameters parameters) {
    VoiceUsageWorker.run(this, () -> jobFinished(parameters, false));
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    return true;
  }
}
