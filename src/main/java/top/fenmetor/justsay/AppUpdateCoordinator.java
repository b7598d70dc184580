/*
 * Runs the forced-update flow: check the version policy, fetch a release, start and poll its
 * download, then verify it and hand it to the installer. Network and download work run off the
 * main thread, and every result is posted back to the main Handler, so the mutable fields are only
 * touched there. resume and pause bind the coordinator to the visible activity through a weak
 * reference. render rebuilds the blocking dialog from policy, release, snapshot and flags after
 * each change.
 */
package top.fenmetor.justsay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdateCoordinator {
    private static volatile AppUpdateCoordinator instance;
    private final Context app; private final AppUpdateManager downloads; private final PolicyReader policies; private final ReleaseReader releases; private final AppUpdateInstaller installer; private final Handler main=new Handler(Looper.getMainLooper()); private final ExecutorService io=Executors.newCachedThreadPool(); private WeakReference<Activity> visible=new WeakReference<>(null);
    /**
     * checking, fetching, restoring and starting each block a second concurrent request of their
     * kind; checkGeneration makes late results of an abandoned policy check drop themselves;
     * offeredKey holds code:sha256 of the last package handed to the installer.
     */
    private long installedCode,checkGeneration; private VersionPolicy policy; private AppUpdateRelease release; private AppUpdateManager.Snapshot snapshot; private boolean startWhenFetched,installing,waitingPermission,routeHome,starting,restoring,checking,fetching; private String error="",offeredKey=""; private AppUpdateDialog popup; private final Runnable tick=this::refreshDownload,retryPolicy=this::checkPolicy;
    interface PolicyReader{VersionPolicy fetch()throws Exception;} interface ReleaseReader{AppUpdateRelease fetch()throws Exception;}
    /**
     * Double-checked locking on the volatile field builds one shared instance wired to the real
     * policy client, catalog and installer.
     */
    static AppUpdateCoordinator get(Context context){if(instance==null){synchronized(AppUpdateCoordinator.class){if(instance==null)instance=new AppUpdateCoordinator(context.getApplicationContext(),AppUpdateManager.get(context),()->new VersionPolicyClient().fetch(),AppUpdateCatalog::fetch,new AppUpdateInstaller());}}return instance;}
    /**
     * If package info can't be read a fixed code is used. A cached policy is restored only when
     * required, and VERSIONS.deny() applies it before any network check; a missing or bad cache is
     * ignored.
     */
    AppUpdateCoordinator(Context context,AppUpdateManager downloads,PolicyReader policies,ReleaseReader releases,AppUpdateInstaller installer){this.app=context.getApplicationContext();this.downloads=downloads;this.policies=policies;this.releases=releases;this.installer=installer;try{installedCode=AppUpdatePackage.code(app.getPackageManager().getPackageInfo(app.getPackageName(),0));}catch(Exception e){installedCode=131;}try{VersionPolicy cached=VersionPolicy.parse(new JSONObject(app.getSharedPreferences("update-policy",Context.MODE_PRIVATE).getString("policy","")),"0.2.131");if(cached.required){policy=cached;JustSayApplication.VERSIONS.deny();}}catch(Exception ignored){}}
    /**
     * After the install-permission screen, a granted permission installs the held release;
     * otherwise the offer is recorded and an error shown. VersionCheckActivity skips rendering,
     * checks and polling.
     */
    void resume(Activity activity){installedCode=AppUpdatePackage.installedCode(app);visible=new WeakReference<>(activity);routeHome=false;if(activity instanceof VersionCheckActivity)return;if(waitingPermission){waitingPermission=false;if(installer.allowed(activity)&&release!=null)requestInstall(release);else{if(release!=null)downloads.installationOffered(release);error="尚未允许安装更新，请点击按钮授权后继续。";}}render();checkPolicy();refreshDownload();}
    /**
     * Only the bound activity may unbind, so a late pause from a replaced activity leaves the
     * newer one bound.
     */
    void pause(Activity activity){if(visible.get()!=activity)return;visible.clear();main.removeCallbacks(tick);main.removeCallbacks(retryPolicy);if(popup!=null){popup.dismiss();popup=null;}}
    /**
     * Each check gets a new generation and a 10 s timeout. Whichever of timeout, success or
     * failure comes first clears checking; the rest see a changed flag or generation and return. A
     * fetch finishing after the timeout finds generation != checkGeneration and is dropped.
     * Failure or timeout cancels the operation and retries.
     */
    void checkPolicy(){if(visible.get()==null||checking||!JustSayApplication.VERSIONS.needsCheck())return;checking=true;long operation=JustSayApplication.VERSIONS.begin();long generation=++checkGeneration;Runnable timeout=()->{if(generation==checkGeneration&&checking){checkGeneration++;checking=false;JustSayApplication.VERSIONS.cancel(operation);scheduleRetry();}};main.postDelayed(timeout,10_000);io.execute(()->{try{VersionPolicy next=policies.fetch();main.post(()->{if(!checking||generation!=checkGeneration)return;main.removeCallbacks(timeout);checking=false;if(!JustSayApplication.VERSIONS.complete(operation,next.required))return;applyPolicy(next);});}catch(Exception e){main.post(()->{if(!checking||generation!=checkGeneration)return;main.removeCallbacks(timeout);checking=false;JustSayApplication.VERSIONS.cancel(operation);scheduleRetry();});}});}
    /**
     * Retries 30 s later only while an activity is visible.
     */
    private void scheduleRetry(){main.removeCallbacks(retryPolicy);if(visible.get()!=null){main.postDelayed(retryPolicy,30_000);}render();}
    /**
     * acceptPolicy bumps the generation so an in-flight check is discarded. applyPolicy stores the
     * policy for the constructor; a required one suspends business and fetches a release unless a
     * usable one is held, an optional one closes the dialog and approves MainActivity.
     */
    void acceptPolicy(VersionPolicy next){checkGeneration++;checking=false;JustSayApplication.VERSIONS.complete(JustSayApplication.VERSIONS.begin(),next.required);applyPolicy(next);} private void applyPolicy(VersionPolicy next){policy=next;try{app.getSharedPreferences("update-policy",Context.MODE_PRIVATE).edit().putString("policy",new JSONObject().put("platform","Android").put("clientVersion","0.2.131").put("currentVersion",next.currentVersion).put("minimumSupportedVersion",next.minimumVersion==null?JSONObject.NULL:next.minimumVersion).put("forceUpdate",next.required).put("releaseNotes",next.notes).toString()).apply();}catch(Exception ignored){}if(policy.required){JustSayApplication.suspendBusiness(app);render();if(release==null||!usable(release))fetchRelease(false);}else{if(popup!=null){popup.dismiss();popup=null;}if(visible.get()instanceof MainActivity)((MainActivity)visible.get()).versionApproved();if(visible.get()!=null&&PermissionManager.overlayDesired(app)&&PermissionManager.canOverlay(app))PermissionManager.startOverlay(app);}}
    private boolean required(){return policy!=null&&policy.required;}
    /**
     * Usable means newer than the installed code and, under a required policy, comparing at or
     * above the minimum version.
     */
    private boolean usable(AppUpdateRelease update){return update!=null&&update.newerThan(installedCode)&&(!required()||VersionPolicy.compare(update.version,policy.minimumVersion)>=0);}
    /**
     * Acts only under a required policy. Other activities are sent to MainActivity once per
     * resume. Downloading shows percent and disables the button, READY offers install, other
     * phases offer retry; starting or installing override the label and make the bar
     * indeterminate.
     */
    private void render(){Activity activity=visible.get();if(activity==null||activity.isFinishing()||activity.isDestroyed()||!required())return;if(!(activity instanceof MainActivity)){if(!routeHome){routeHome=true;activity.startActivity(new Intent(activity,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));}return;}((MainActivity)activity).showUpdateHome();if(popup==null)popup=new AppUpdateDialog(activity,this::updateFromPopup);String text="当前版本 v0.2.131\n请更新至 v"+policy.currentVersion+" 后继续使用。";String action="立即更新";int progress=-1;boolean enabled=!starting&&!installing;if(snapshot!=null&&usable(release)){switch(snapshot.phase){case DOWNLOADING:progress=snapshot.percent();action="正在下载 "+progress+"%";text+="\n"+progress+"% · "+snapshot.message+"\n可返回桌面，下载会继续。";enabled=false;break;case READY:action="立即安装";text+="\n安装包已下载并校验。";break;default:action="重试下载";text+="\n"+snapshot.message;}}if(starting)action="正在准备下载…";if(installing)action="正在验证安装包…";if(!error.isEmpty())text+="\n"+error;if(snapshot==null&&!policy.notes.isEmpty())text+="\n\n"+policy.notes;popup.render(text,action,enabled,progress,starting||installing);}
    private void updateFromPopup(){error="";if(snapshot!=null&&snapshot.phase==AppUpdateManager.Phase.READY&&usable(release))installAgain(release);else if(usable(release))beginDownload(release);else{starting=true;render();fetchRelease(true);}}
    /**
     * startWhenFetched is OR-ed in before the fetching check, so a click during an automatic fetch
     * still starts the download. A different sha256 drops the old snapshot.
     */
    private void fetchRelease(boolean start){startWhenFetched|=start;if(fetching)return;fetching=true;io.execute(()->{try{AppUpdateRelease fetched=releases.fetch();main.post(()->{fetching=false;if(!usable(fetched)){releaseError("正式安装包暂未满足最低版本要求，请稍后重试。");return;}if(release==null||!release.sha256.equalsIgnoreCase(fetched.sha256))snapshot=null;release=fetched;boolean startNow=startWhenFetched;startWhenFetched=false;starting=false;if(startNow)beginDownload(fetched);else render();});}catch(Exception e){main.post(()->{fetching=false;releaseError("更新信息读取失败，请点击立即更新重试。");});}});}
    private void releaseError(String message){startWhenFetched=false;starting=false;error=message;render();}
    private void beginDownload(AppUpdateRelease update){if(starting)return;starting=true;render();downloads.startAsync(update,(value,e)->main.post(()->{starting=false;if(e!=null)error="无法开始下载，请检查网络和存储空间后重试。";else{release=update;snapshot=value;}render();refreshDownload();}));}
    /**
     * Polls every 800 ms while visible, never overlapping restores; a restored READY package with
     * installPending is installed.
     */
    private void refreshDownload(){main.removeCallbacks(tick);if(visible.get()==null)return;if(!restoring){restoring=true;downloads.restoreAsync(installedCode,(value,e)->main.post(()->{restoring=false;if(value==null||!usable(value.release))return;release=value.release;snapshot=value.snapshot;render();if(value.installPending&&snapshot.phase==AppUpdateManager.Phase.READY)requestInstall(release);}));}main.postDelayed(tick,800);}
    void downloadCompleted(){main.post(this::refreshDownload);}
    /**
     * Skips while installing, awaiting permission, or when this code:sha256 was already offered.
     * Failed verification marks the snapshot FAILED. An installer exception clears offeredKey for
     * another try, with a toast only when the update is optional.
     */
    void requestInstall(AppUpdateRelease update){installedCode=AppUpdatePackage.installedCode(app);Activity activity=visible.get();if(activity==null||activity.isFinishing()||installing||waitingPermission||!usable(update))return;if(required()&&!(activity instanceof MainActivity)){render();return;}String key=update.code+":"+update.sha256;if(key.equals(offeredKey))return;release=update;installing=true;render();downloads.verifyAsync(update,(value,e)->main.post(()->{installing=false;if(e!=null){error="安装包校验失败，请重新下载。";snapshot=new AppUpdateManager.Snapshot(AppUpdateManager.Phase.FAILED,0,update.size,error);render();return;}Activity current=visible.get();if(current==null||current.isFinishing()||!usable(update))return;try{if(!installer.allowed(current)){waitingPermission=true;installer.permission(current);}else{installer.install(current);offeredKey=key;downloads.installationOffered(update);error="请在系统提示中确认安装。";}}catch(Exception ignored){waitingPermission=false;offeredKey="";downloads.installationOffered(update);error="无法打开安装界面，请检查系统安装权限后重试。";if(!required())Toast.makeText(current,error,Toast.LENGTH_LONG).show();}render();}));}
    /**
     * Clearing offeredKey lets requestInstall offer the same package again.
     */
    void installAgain(AppUpdateRelease update){offeredKey="";error="";requestInstall(update);}
}
