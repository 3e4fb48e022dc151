/*
 * Runs the start-up screens. loadConfig reads the game name, about text, logo list, debug flag and
 * help texts from text resources into static fields elsewhere. The game loop then calls advance
 * and drawLogo each frame. advance moves a timer-driven logo index past each logo in turn. After
 * the last logo, drawLogo shows the prompt and advance waits for a key. drawLogo and advance read
 * logos, which only loadConfig creates, and only when /tt has content. release clears the
 * singleton so the next getInstance builds a fresh one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the logo images in sequence, then a music prompt whose key choice sets soundOn and
 * moves on to screen state 1.
 */
public final class SplashScreen implements Updatable {

  private static SplashScreen instance;
  /**
   * Frames left before the next logo. It starts at 20 and is reloaded with 20 for every logo
   * except the last.
   */
  private int timer;          // 间隔

  private Vector logos;
  private String[] labels;
  private int logoIndex;     // logos 当前索引

  private SplashScreen(GameScreen canvas) {
    timer = 20;
  }

  public static SplashScreen getInstance(GameScreen canvas) {
    if (instance == null) {
      instance = new SplashScreen(canvas);
    }
    return instance;
  }

  public final void onResume() {
    GameScreen.audio.stop();
  }

  public final void onPause() {
    return;
  }

  public final void loadConfig() {
    SpecialEffects.loadConfig();
    // labels[0] is the centred question. labels[1] to labels[3] are drawn bottom-left,
    // bottom-centre and bottom-right.
    labels = new String[]{"\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", "\u662f", "\u9ed8\u8ba4\u5426", "\u5426"};
    String configText;
    if ((configText = DrawUtil.readText("/tt")) != null && !configText.equals("")) {
      //gamename
      int gamenameIdx = configText.indexOf("=", configText.indexOf("@gamename="));
      SaveManager.setGameName(SaveManager.gameName = configText.substring(gamenameIdx + 1, configText.indexOf("\r\n", gamenameIdx)));
      //about
      int aboutIdx = configText.indexOf("=", configText.indexOf("@about"));
      GameScene.aboutText = configText.substring(aboutIdx + 1, configText.indexOf("\r\n", aboutIdx));
      //logo
      int logoIdx = configText.indexOf("@logo=");
      // The offset of 6 skips the length of "@logo=".
      String logoStr = configText.substring(logoIdx + 6, configText.indexOf("\r\n", logoIdx));
      logos = new Vector<>();
      int start = 0;
      int pngIdx;
      // For "a.png&&b.png" the first ".png" is at index 1, giving "/a.png" and start 7. The next
      // is at 8, giving "/b.png". The loop ends when no further ".png" is found.
      while ((pngIdx = logoStr.indexOf(".png", start)) != -1) {
        Image logoImage = DrawUtil.loadImage(new StringBuffer("/").append(logoStr.substring(start, pngIdx)).append(".png").toString());
        logos.addElement(logoImage);
        // Skips past ".png" plus two separator characters, so the logo names must be separated by
        // "&&", as every other list in /tt is.
        start = pngIdx + 6;
      }
      if ((configText = DrawUtil.readText("/option/init.txt")) != null && !configText.equals("")) {
        int isDebugIdx = configText.indexOf("=", configText.indexOf("@isDebug", 0));
        String isDebugStr;
        // Only the exact values "true" and "false" change GameScreen.isDebug. Any other value
        // leaves it as it was.
        if ((isDebugStr = configText.substring(isDebugIdx + 1, configText.indexOf("\r\n", isDebugIdx))).equals("true")) {
          GameScreen.isDebug = true;
        } else if (isDebugStr.equals("false")) {
          GameScreen.isDebug = false;
        }
        // /help is read only when both /tt and /option/init.txt have content, and it must contain
        // all three help keys.
        String helpTxt = DrawUtil.readText("/help");
        //helpo
        int helpoIdx = helpTxt.indexOf("@helpo");
        int helpoEqIdx = helpTxt.indexOf("=", helpoIdx);
        GameScene.helpOperate = helpTxt.substring(helpoEqIdx + 1, helpTxt.indexOf("\r\n", helpoEqIdx));
        DrawUtil.log("GameCanvas.helpOperate", new StringBuffer().append(GameScene.helpOperate).toString());
        //helpp
        int helppIdx = helpTxt.indexOf("=", helpTxt.indexOf("@helpp"));
        GameScene.helpProp = helpTxt.substring(helppIdx + 1, helpTxt.indexOf("\r\n", helppIdx));
        DrawUtil.log("helpProp", new StringBuffer().append(GameScene.helpProp).toString());
        //helpq
        int helpqIdx = helpTxt.indexOf("=", helpTxt.indexOf("@helpq"));
        GameScene.helpQH = helpTxt.substring(helpqIdx + 1, helpTxt.indexOf("\r\n", helpqIdx));
        DrawUtil.log("GameCanvas.helpQH", new StringBuffer().append(GameScene.helpQH).toString());
        //---------------------从文本资源中读取游戏参数结束---------------------
        return;
      }
      return;
    }
    return;
  }

  public final void drawLogo(Graphics g) {
    //开场画面
    if (logoIndex < logos.size()) {
      // The first logo is drawn on white and every later one on a green fill.
      if (logoIndex == 0) {
        DrawUtil.fillBackground(g, 0xFFFFFF);
      } else {
        DrawUtil.fillBackground(g, 0x98CB02);
      }
      // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen.
      g.drawImage((Image) this.logos.elementAt(logoIndex), GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
      return;
    }
    // music on/off prompt
    DrawUtil.fillBackground(g, 0x000000);
    g.setColor(0xFFFFFF);
    // Anchors 17, 36, 33 and 40 are TOP|HCENTER, BOTTOM|LEFT, BOTTOM|HCENTER and BOTTOM|RIGHT in
    // MIDP Graphics.
    g.drawString(labels[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 17);
    g.drawString(labels[1], 2, GameScreen.screenHeight - 1, 36);
    g.drawString(labels[2], GameScreen.screenWidth >> 1, GameScreen.screenHeight - 1, 33);
    g.drawString(labels[3], GameScreen.screenWidth - 2, GameScreen.screenHeight - 1, 40);
  }

  /**
   * Dropping the instance lets getInstance build a new one, and System.gc asks the VM to reclaim
   * the images.
   */
  public final void release() {
    this.logos = null;
    this.labels = null;
    instance = null;
    System.gc();
  }

  /**
   * Each logo stays for 21 calls: 20 timer decrements, then the call that advances the index.
   * After the last logo the timer stays at 0, so keys are checked from the next call onward.
   */
  public final void advance() {
    if (timer > 0) {
      timer -= 1;
    } else {
      if (this.logoIndex < this.logos.size()) {
        logoIndex += 1;
        if (logoIndex != this.logos.size()) {
          timer += 20;
        }
      } else if (GameScreen.isPressed(32, false, false)) {
        GameMidlet.soundOn = true;
        GameScreen.screenState = 1;
        return;
      } else if (GameScreen.isPressed(80, false, false)) {
        GameMidlet.soundOn = false;
        GameScreen.screenState = 1;
      }
    }
  }
}
