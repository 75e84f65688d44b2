/*
 * Main menu screen. The constructor builds eight buttons; each button's last constructor number
 * matches the case in itemPressed that handles it. step lays the buttons out every frame and moves
 * a flash band down the screen, and draw paints the background, the flash, the rank text and then
 * the child objects. added starts run on a separate thread, which polls the server every ten
 * minutes while the screen has a parent. That thread writes aRankPlace and changes button
 * visibility, and the drawing code reads them.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class SplashScreen extends ScreenObject implements IPressButton, Runnable {
    private AngleSurfaceView mGLSurfaceView;
    private Context mContext;
    SButton btnContinue;
    SButton btnBrowse;
    SButton btnAbout;
    SButton btnExit;
    SButton btnSettings;
    SButton btnMessage;
    SButton btnBuy;
    SButton btnRate;
    AngleString aRankPlace;

    private int mMargin = 20;

    public Message mViewMessage = null;

    About mAboutDialog;

    /**
     * Passed to G.draw as the texture region of the flash band; its last entry, negated, is also
     * the height the band is drawn with.
     */
    int[] bFlash = { 704, 304, 1, -100 };
    float flashAlpha = 0;

    /**
     * Starting at -100 places the band one band height above the top edge, so it slides in rather
     * than appearing.
     */
    private float flashY = -100;
    Thread mMessageThread = null;
    /**
     * Volatile because step sets it on the rendering side while the polling thread reads it in its
     * loop condition.
     */
    private volatile boolean interrupted;

    public SplashScreen(AngleSurfaceView mGLSurfaceView, Context cnt) {
        this.mGLSurfaceView = mGLSurfaceView;
        mContext = cnt;
        // The last number of each button matches its case in itemPressed: continue 0, settings 1,
        // exit 2, browse 3, about 4, message 5, rate 6, buy 7.
        btnExit = new SButton(mGLSurfaceView, mContext, "", 2, 2, this);
        btnSettings = new SButton(mGLSurfaceView, mContext, "", 3, 1, this);
        btnMessage = new SButton(mGLSurfaceView, mContext, "", 7, 5, this);
        btnBuy = new SButton(mGLSurfaceView, mContext, "", 14, 7, this);
        btnRate = new SButton(mGLSurfaceView, mContext, "", 17, 6, this);
        btnContinue = new SButton(mGLSurfaceView, mContext, "", 4, 0, this);
        btnBrowse = new SButton(mGLSurfaceView, mContext, "", 5, 3, this);
        btnAbout = new SButton(mGLSurfaceView, mContext, "", 6, 4, this);

        btnContinue.drawLight = true;
        btnBrowse.drawLight = true;
        btnAbout.drawLight = true;

        mAboutDialog = new About(mGLSurfaceView, mContext, this);

        // btnMessage and btnBuy are left out here; checkMessages later adds whichever of the two
        // fits.
        addObject(btnContinue);
        addObject(btnBrowse);
        addObject(btnAbout);
        addObject(btnExit);
        addObject(btnSettings);
        addObject(btnRate);
    }

    /**
     * btnRate is not touched by showAbout or hideAbout, so it stays in the scene while the dialog
     * is open.
     */
    public void hideAbout() {
        removeObject(mAboutDialog);
        addObject(btnContinue);
        addObject(btnBrowse);
        addObject(btnAbout);
        addObject(btnExit);
        addObject(btnSettings);
    }

    /**
     * While the shared texture is null, draw paints nothing at all, including child buttons, until
     * reinit loads it again.
     */
    public void release() {
        mGLSurfaceView.getTextureEngine().deleteTexture(Game.mSplashTexture);
        Game.mSplashTexture = null;
    }

    /**
     * The null check keeps repeated calls from creating a second texture over the first.
     */
    public void reinit() {
        if (Game.mSplashTexture == null)
            Game.mSplashTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.splash);
    }

    public void showAbout() {
        addObject(mAboutDialog);

        removeObject(btnContinue);
        removeObject(btnBrowse);
        removeObject(btnAbout);
        removeObject(btnExit);
        removeObject(btnSettings);
    }

    @Override
    public void added() {
        // This only starts a new poller when none is alive, so adding the screen again never runs
        // two polling threads at once. The flag a dying screen set is cleared, so polling goes on.
        interrupted = false;
        if (mMessageThread == null || !mMessageThread.isAlive()) {
            mMessageThread = new Thread(this);
            mMessageThread.start();
        }
        // Continue is hidden only when the list is null; an empty list still shows it.
        if (Game.mDB.listScanWordIDs() == null) {
            btnContinue.setVisible(false);
        } else
            btnContinue.setVisible(true);
    }

    @Override
    public void step(float secondsElapsed) {
        // The flag only ends the poller when it next checks its loop condition after sleeping, so
        // the thread can outlive the screen by up to ten minutes.
        if (mDie)
            interrupted = true;
        // Positions are recomputed each frame from the current surface size and scale, so nothing
        // is cached between frames.
        btnSettings.mBaseScale = AngleSurfaceView.rScale;
        btnSettings.x = mMargin;
        btnSettings.y = AngleSurfaceView.roHeight - mMargin - btnSettings.getHeight();

        btnExit.mBaseScale = AngleSurfaceView.rScale;
        btnExit.x = AngleSurfaceView.roWidth - mMargin - btnExit.getWidth();
        btnExit.y = AngleSurfaceView.roHeight - mMargin - btnExit.getHeight();

        btnMessage.mBaseScale = AngleSurfaceView.rScale;
        btnMessage.x = AngleSurfaceView.roWidth / 2 - btnMessage.getWidth() / 2;
        // The message button sits one margin plus a quarter of its height above the bottom, e.g.
        // roHeight 800, margin 20, height 80 gives y = 800 - 20 - 80 - 20 = 680.
        btnMessage.y = AngleSurfaceView.roHeight - mMargin - btnMessage.getHeight() - btnMessage.getHeight() / 4;

        // btnBuy shares the message button's slot; checkMessages keeps only one of the two in the
        // scene.
        btnBuy.mBaseScale = btnMessage.mBaseScale;
        btnBuy.x = btnMessage.x;
        btnBuy.y = btnMessage.y;

        btnRate.mBaseScale = AngleSurfaceView.rScale;
        btnRate.x = AngleSurfaceView.roWidth / 2 - btnRate.getWidth() / 2;
        btnRate.y = AngleSurfaceView.roHeight * 0.23f;

        btnContinue.mBaseScale = AngleSurfaceView.rScale;
        btnContinue.x = AngleSurfaceView.roWidth / 2 - btnContinue.getWidth() / 2;
        // Continue, browse and about are stacked 90 scaled units apart at 450, 540 and 630.
        btnContinue.y = 450 * AngleSurfaceView.rScale;

        btnBrowse.mBaseScale = AngleSurfaceView.rScale;
        btnBrowse.x = AngleSurfaceView.roWidth / 2 - btnBrowse.getWidth() / 2;
        btnBrowse.y = 540 * AngleSurfaceView.rScale;

        // About is shown only while roAspect exceeds 1.34.
        btnAbout.setVisible(AngleSurfaceView.roAspect > 1.34f);
        btnAbout.mBaseScale = AngleSurfaceView.rScale;
        btnAbout.x = AngleSurfaceView.roWidth / 2 - btnAbout.getWidth() / 2;
        btnAbout.y = 630 * AngleSurfaceView.rScale;

        // rating button grows slightly while the flash passes over it
        float dist = Math.abs(flashY - (btnRate.y + btnRate.getHeight() / 2f));
        // Scale peaks at 1.1 when the band's top is level with the button's centre; at a distance
        // of 40 it is 1 + 60/1000 = 1.06. Beyond 100 the last value stays, which is close to 1.
        if (dist < 100)
            btnRate.scale = 1 + (100 - dist) / 1000;

        // The band moves 2 units per step whatever secondsElapsed is, so its speed follows the
        // frame rate.
        flashY += 2;
        if (flashY > AngleSurfaceView.roHeight) {
            // Restarting between 100 and -4900 adds a random pause before the band re-enters; at 2
            // units a step that is up to about 2500 steps.
            flashY = (float) (100 - Math.random() * 5000);
            flashAlpha = 0;

        }
        // Alpha rises by 0.001 per step in the upper half and falls in the lower half, clamped to
        // 0..1. A full fade takes 1000 steps, and exactly at the middle it does not change.
        if (flashY < AngleSurfaceView.roHeight / 2) {
            flashAlpha += 0.001;
            if (flashAlpha > 1)
                flashAlpha = 1;
        } else if (flashY > AngleSurfaceView.roHeight / 2) {
            flashAlpha -= 0.001;
            if (flashAlpha < 0)
                flashAlpha = 0;
        }

        super.step(secondsElapsed);
    }

    @Override
    public void draw(GL10 gl) {
        if (Game.mSplashTexture != null) {
            G.bindTexture(Game.mSplashTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1f, 1f, 1f, 1f);
            G.draw(gl, new int[] { 0, 1024, 600, -1024 }, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
            G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1f, 1f, 1f, flashAlpha);
            // The flash uses additive-style blending; the following call restores normal alpha
            // blending for the rank text and children.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            G.draw(gl, bFlash, 0, flashY, AngleSurfaceView.roWidth, -bFlash[3]);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            // Stays null until the polling thread gets a rank other than "0" from the server.
            if (aRankPlace != null) {
                aRankPlace.mPosition.mX = AngleSurfaceView.roWidth / 2f;
                // Placed just under the rate button, whose top is also at 0.23 of the height, plus
                // 1.1 text heights.
                aRankPlace.mPosition.mY = AngleSurfaceView.roHeight * 0.23f + btnRate.getHeight() + aRankPlace.getHeight() * 1.1f;
                float dist = Math.abs(flashY - aRankPlace.mPosition.mY);
                // The rank text shows only while the flash is within 100 units, e.g. a distance of
                // 25 gives alpha 0.75.
                if (dist < 100)
                    aRankPlace.mAlpha = (100 - dist) / 100;
                else
                    aRankPlace.mAlpha = 0;
                aRankPlace.draw(gl);
            }
            super.draw(gl);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void itemPressed(int index, ScanWordGrid item) {
        switch (index) {
        case 0:
            // A new load is queued only when no action is pending, so repeated taps do not stack
            // actions.
            if (Game.mScanUI.getAction() == JustScanwords.GameAction.None) {
                Game.mScanUI.showWait = true;
                Game.mScanUI.setAction(JustScanwords.GameAction.LoadScanWord);
            }
            break;
        case 1:
            Game.mSettingsRun = true;

            Intent intent = new Intent(mContext, SettingsActivity.class);
            mContext.startActivity(intent);
            break;
        case 2:
            // should_exit is set in both branches; when useAdNetwork equals 17 the ad is shown
            // instead of finishing at once.
            Game.should_exit = true;
            if (AdModule.useAdNetwork == 17)
                Game.adModule.showAd();
            else
                Game.Instance.finish();
            break;
        case 3:
            Game.mScanUI.showWait = true;
            Game.mScanUI.mBrowser.toggleView(false);
            Game.mScanUI.setAction(JustScanwords.GameAction.LoadBrowser);
            break;
        case 4:
            showAbout();
            break;
        case 5:
            // Kept in a public field; when there is no stored message, nothing is shown.
            mViewMessage = Game.mDB.getOldestMessage();
            if (mViewMessage != null)
                Game.Instance.showDialog(101, Game.r.getString(R.string.message), mViewMessage.text, JustScanwords.GameAction.ReadMessage);
            break;
        case 6:
            requestStatistic();
            break;
        case 7:
            Intent market = new Intent(Intent.ACTION_VIEW);
            market.setData(Uri.parse("market://details?id=com.oxothukfull"));
            Game.Instance.startActivity(market);
            break;
        }
    }

    /**
     * Posts to the server on the calling thread. A saved name of three characters or fewer, or
     * none, opens the name input dialog instead. Replies under 50 characters are ignored.
     * Otherwise the reply splits on '^' into a '|' separated list and an optional own entry, e.g.
     * "a|b|c^me" gives rlist [a, b, c] and mine "me". btnRate is hidden while the dialog is shown.
     */
    public void requestStatistic() {
        String name = Game.mDB.getParameter("username");
        if (name == null || name.length() <= 3) {
            Game.Instance.showInputDialog(Game.r.getString(R.string.rating_name_message),
                    Game.r.getString(R.string.rating_name_caption), JustScanwords.GameAction.InputDone);
            return;
        }
        String skey = DBUtil.encrypt(Game.DeviceID() + "," + name);
        String s = DBUtil.postLocation(new String[] { "b", "k" },
                new String[] { "stt", skey });
        if (s != null && s.length() >= 50) {
            String[] main = s.split("\\^");
            String mine = null;
            if (main.length == 2)
                mine = main[1];
            String[] rlist = main[0].split("\\|");
            btnRate.setVisible(false);
            addObject(new StatDialog(mGLSurfaceView, mContext, mine, rlist));
        }
    }

    @Override
    public void run() {
        // polls the server for messages and rating every ten minutes until the screen dies
        while (!interrupted) {
            try {
                // Server calls happen only when online and attached to a parent; otherwise the
                // rate button is hidden.
                if (Game.mDB.isOnline() && getParent() != null) {
                    SharedPreferences p = Game.Instance.getPreferences(Context.MODE_PRIVATE);
                    // The stored counter is sent and then reset to 0, even when the post returns
                    // null.
                    int clicks = p.getInt("numbers", 0);
                    String key = DBUtil
                            .encrypt(Game.mDB.getLastMessageID() + "," + Game.DeviceID());
                    String ms = DBUtil.postLocation(new String[] { "b", "k", "c" },
                            new String[] { "mms", key, "" + clicks });
                    SharedPreferences.Editor e = p.edit();
                    e.putInt("numbers", 0);
                    e.commit();
                    if (ms != null && ms.length() > 0) {
                        // Records are '|' separated and fields '^' separated as id, text, type.
                        // Type "m" is stored; any other type is shown at once. A record with fewer
                        // than three fields throws, and the outer catch then skips the rest of
                        // this poll.
                        String[] messages = ms.split("\\|");
                        for (String message : messages) {
                            String[] data = message.split("\\^");
                            if ("m".equalsIgnoreCase(data[2]))
                                Game.mDB.insertMessage(Integer.parseInt(data[0]), data[1], 0, 0, "");
                            else {
                                final String smessage = data[1];
                                // The dialog must be opened on the UI thread, which is why it is
                                // posted there with the text captured in a final local.
                                Game.Instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Game.Instance.showDialog(101, Game.r.getString(R.string.message), smessage, JustScanwords.GameAction.ReadMessage);
                                    }
                                });
                            }
                        }
                    }

                    String guidc = Game.mDB.getParameter("guidc");
                    // Runs until the server answers "ok"; storing "1" then stops later polls from
                    // repeating it.
                    if (guidc == null || guidc.length() == 0 || guidc.equals("0")) {
                        String key1 = DBUtil.encrypt(Game.OLD_ANDROID_ID + "," + Game.DeviceID());
                        String chid = DBUtil.postLocation(new String[] { "b", "k" }, new String[] { "updids", key1 });
                        if ("ok".equals(chid))
                        {
                            Game.mDB.setParameter("guidc", "1");
                        }
                    }
                    
                    
                    // The rank is requested on every online poll, but only the first usable answer
                    // creates the text; later answers are ignored while aRankPlace exists.
                    btnRate.setVisible(true);
                    String sKey = DBUtil.encrypt(Game.DeviceID());
                    String ret = DBUtil.postLocation(new String[] { "r", "k" },
                            new String[] { "p", sKey });
                    if (ret != null && ret.length() > 0 && !"0".equals(ret) && aRankPlace == null) {
                        aRankPlace = new AngleString(Game.dialogFont30, String.format(Game.r.getString(R.string.at_place), ret), 0, 0, 1);
                        aRankPlace.color(0, 0, 0.4f, 1.0f);
                    }
                } else {
                    btnRate.setVisible(false);
                }

                // When the stored value cannot be decrypted to anything, "no" is stored. If that
                // insert throws, the row is deleted and inserted again.
                String purchased = DBUtil.decrypt(Game.mDB.getParameter("pp"), DBUtil.androidKey());
                if (purchased == null) {
                    try {
                        Game.mDB.insertParameter("pp", DBUtil.encrypt("no", DBUtil.androidKey()));
                    } catch (Exception e) {
                        Game.mDB.deleteParameter("pp");
                        Game.mDB.insertParameter("pp", DBUtil.encrypt("no", DBUtil.androidKey()));
                    }
                }
                // Runs on every poll, online or not, so the message or buy button follows the
                // local unread count.
                checkMessages();

                Game.mDB.sendPostPoneRateResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loop waits ten minutes between polls, also after a failed one.
            try {
                Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When unread messages exist, the blinking message button replaces the buy button in their
     * shared slot; otherwise the buy button returns.
     */
    public void checkMessages() {
        List<Message> list = Game.mDB.getUnreadMessages();
        if (list.size() > 0) {
            addObject(btnMessage);
            removeObject(btnBuy);
            btnMessage.setBlink(true);
        } else {
            removeObject(btnMessage);
            addObject(btnBuy);
        }
    }
}
