/*
 * Runs the application's display loop: a background thread ticks the topmost panel, advances
 * transitions and repaints, while the key and pointer handlers route each event to the topmost
 * overlay or, when there is none, to the root panel. Key releases and repeats and pointer presses
 * and drags are dropped while paused or while a transition image is showing; pointer releases are
 * not. All drawing happens in the logical frame given by getScreenWidth and getScreenHeight, and
 * drawBackBuffer turns the result onto the real screen. baseWidth and baseHeight must be set
 * before getInstance first builds the canvas, because the constructor sizes KeyMapper's layout
 * from them.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Singleton full-screen canvas. It holds one root panel plus a stack of overlay panels, where the
 * last element is the topmost. It is driven by its own repaint and animation thread, and it
 * rotates both drawing and touch input according to SettingsStore.screenRotation.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Built lazily by getInstance and cleared by shutdown, so the next getInstance makes a fresh
     * canvas and a fresh thread.
     */
    private static MainCanvas instance = null;

    /**
     * Time in ms of the last pointer event, key repeat or key release; run exits the application
     * once it is older than SettingsStore.idleExitTime.
     */
    public long lastInputTime;

    /**
     * Panel drawn beneath the overlays; replaced by applyScreen and painted only while
     * drawAllScreens is set.
     */
    private Panel rootScreen;

    /**
     * Overlay panels with the bottom one first; only the last element receives input and ticks.
     */
    private Vector screenStack;

    /**
     * Logical-size image used only when screenRotation is not 0; paint recreates it whenever the
     * logical size changes and sets it to null at rotation 0.
     */
    private Image backBuffer;

    /**
     * Set when a panel's tick reports a change; run repaints and then clears it.
     */
    private boolean needsUpdate;

    /**
     * Loop flag of run; shutdown clears it, so the thread ends after its current pass.
     */
    private boolean running;

    /**
     * Prerendered image of a panel being brought in. While it is non-null, paint draws only this
     * image and input is dropped; run clears it after step 3.
     */
    private Image transitionImage;

    /**
     * Selects one of the cases 1 to 6 in paint; any other value draws nothing of the image.
     */
    private int transitionType;

    /**
     * run adds one per pass, so paint sees 1 to 3 (0 only before the first pass), and the image is
     * dropped once the value exceeds 3.
     */
    private int transitionStep;

    /**
     * Screen position of the transition image; pushScreenWithTransition takes it from the panel's
     * absX and absY.
     */
    private int transitionX;

    private int transitionY;

    /**
     * When set, paint draws the root and then every overlay from bottom to top, instead of only
     * the topmost overlay.
     */
    private boolean drawAllScreens;

    /**
     * Static so that setPaused works without holding the instance. While it is set, paint draws
     * only the busy animation and run only advances animFrame.
     */
    private static boolean paused = false;

    /**
     * Top-left corner of the paused animation; setPausedAt keeps it within 0 to width minus 20.
     */
    private static int centerX;

    private static int centerY;

    /**
     * Frame of the paused animation, cycling through 0, 1, 2 and 3.
     */
    private static int animFrame;

    /**
     * Physical canvas size recorded by SplashCanvas.paint; getScreenWidth and getScreenHeight swap
     * the two for quarter-turn rotations.
     */
    public static int baseWidth;

    public static int baseHeight;

    /**
     * Cleared by hideNotify and set by showNotify; while it is false, run neither ticks panels nor
     * repaints.
     */
    private boolean visible;

    /** The key pressed on this canvas; a release acts only on it, not on a press made on another screen. */
    private int pressedKey = 0;

    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    /**
     * listHeight, rowHeight and the pause centre are computed once here, from the logical size at
     * construction time. The thread is started last, after every field it reads has been set.
     */
    private MainCanvas() {
        rootScreen = null;
        screenStack = null;
        backBuffer = null;
        needsUpdate = false;
        transitionImage = null;
        transitionType = 1;
        transitionStep = 0;
        drawAllScreens = false;
        lastInputTime = 0L;
        visible = true;
        setFullScreenMode(true);
        screenStack = new Vector(6);
        running = true;
        // On a 320-pixel-high logical screen: 320 - 20 - 20 - 10 = 270, and rowHeight = 270 / 2 =
        // 135.
        KeyMapper.listHeight = getScreenHeight() - topBarHeight() - bottomBarHeight() - 10;
        KeyMapper.rowHeight = KeyMapper.listHeight / KeyMapper.rowCount;
        // Subtraction binds tighter than the shift, so this is (width - 20) / 2; a width of 240
        // gives 110.
        centerX = getScreenWidth() - 20 >> 1;
        centerY = getScreenHeight() - 20 >> 1;
        animFrame = 0;
        lastInputTime = System.currentTimeMillis();
        // Anyview.started records whether pointer events are available; the touch margin is
        // widened and a theme is loaded from the background path only in that case.
        Anyview.started = hasPointerEvents();
        if (Anyview.started) {
            KeyMapper.touchMargin = 12;
            Theme.loadTheme(SettingsStore.backgroundPath);
        }
        (new Thread(this)).start();
    }

    private static int bottomBarHeight() {
        return 20;
    }

    /**
     * At rotation 0 it draws straight onto g; otherwise it draws into backBuffer, which
     * drawBackBuffer then copies rotated. The transition image takes precedence over the pause
     * animation, which takes precedence over the panels, and each of these branches returns after
     * its own drawing.
     */
    public final void paint(Graphics g) {
        int pageWidth = getScreenWidth();
        int pageHeight = getScreenHeight();
        Graphics gScreen = null;
        if (SettingsStore.screenRotation != 0) {
            if (backBuffer == null || backBuffer.getWidth() != pageWidth || backBuffer.getHeight() != pageHeight) {
                backBuffer = Image.createImage(pageWidth, pageHeight);
            }
            gScreen = backBuffer.getGraphics();
        } else {
            gScreen = g;
            backBuffer = null;
        }
        if (transitionImage != null) {
            switch (transitionType) {
                // Copies the rightmost transitionStep thirds of the image to transitionX; with
                // width 240 and step 2, source x 80 to 239, 160 pixels wide, is drawn.
                case 1: {
                    int transH = transitionImage.getHeight();
                    int transW = transitionImage.getWidth();
                    int step = transW / 3;
                    gScreen.drawRegion(transitionImage, transW - step * transitionStep, 0, step * transitionStep, transH, Sprite.TRANS_NONE, transitionX, transitionY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Copies the leftmost thirds so that they end at transitionX; applyScreen sets
                // transitionX to the screen width for this case, so the image grows in from the
                // right edge.
                case 2: {
                    int transH = transitionImage.getHeight();
                    int transW = transitionImage.getWidth();
                    int step = transW / 3;
                    gScreen.drawRegion(transitionImage, 0, 0, step * transitionStep, transH, Sprite.TRANS_NONE, transitionX - step * transitionStep, transitionY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Shows the top thirds of the image at the bottom of its area, rising step by
                // step: with height 90 and step 1, rows 0 to 29 appear at transitionY + 60.
                case 3: {
                    int transH = transitionImage.getHeight();
                    int transW = transitionImage.getWidth();
                    int step = transH / 3;
                    gScreen.setClip(transitionX, (transitionY + transH) - step * transitionStep, transW, step * transitionStep);
                    gScreen.drawImage(transitionImage, transitionX, (transitionY + transH) - step * transitionStep, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // The reverse of case 3: with height 90 and step 1, the image is drawn at
                // transitionY - 60 and clipped, so rows 60 to 89 show at transitionY.
                case 4: {
                    int transH = transitionImage.getHeight();
                    int transW = transitionImage.getWidth();
                    int step = transH / 3;
                    gScreen.setClip(transitionX, transitionY, transW, step * transitionStep);
                    gScreen.drawImage(transitionImage, transitionX, (transitionY - transH) + step * transitionStep, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Splits the image into three horizontal strips, and strip i is shifted right by
                // (i - transitionStep) thirds, floored at 0. At step 1 only strip 2 starts a third
                // in; from step 2 every strip starts at x 0. Strips are placed from x 0, not at
                // transitionX.
                case 5: {
                    int transH = transitionImage.getHeight();
                    int transW = transitionImage.getWidth();
                    int step = transW / 3;
                    int step2 = transH / 3;
                    for (int i = 0; i < 3; i++) {
                        int offset = step * (i - transitionStep);
                        if (offset < 0) {
                            offset = 0;
                        }
                        gScreen.drawRegion(transitionImage, 0, step2 * i, transW - offset, step2, Sprite.TRANS_NONE, offset, step2 * i, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                // the zoom
                case 6: {
                    int transH = transitionImage.getHeight();
                    int transW = transitionImage.getWidth();
                    // Shows a centred window of (transitionStep + 1) quarters of each side: width
                    // 240 at step 1 gives 120 pixels starting at x 60, and step 3 gives the whole
                    // image.
                    int step = (transW * (transitionStep + 1)) / 4;
                    int step2 = (transH * (transitionStep + 1)) / 4;
                    int transXT = (transW - step) >> 1;
                    int transYT = (transH - step2) >> 1;
                    gScreen.drawRegion(transitionImage, transXT, transYT, step, step2, Sprite.TRANS_NONE, transXT, transYT, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                default:
                    break;
            }
            drawBackBuffer(backBuffer, g, pageWidth, pageHeight);
            return;
        }
        // While paused, only the animation frame is drawn, at centerX and centerY.
        if (paused) {
            Theme.drawQuadSelector(gScreen, animFrame, centerX, centerY);
            drawBackBuffer(backBuffer, g, pageWidth, pageHeight);
            return;
        }
        if (drawAllScreens) {
            if (rootScreen != null) {
                rootScreen.paint(gScreen);
            }
            for (int i = 0; i < screenStack.size(); i++) {
                Panel p = (Panel) screenStack.elementAt(i);
                p.paint(gScreen);
            }

        } else if (screenStack.size() > 0) {
            Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
            p.paint(gScreen);
        }
        drawBackBuffer(backBuffer, g, pageWidth, pageHeight);
    }

    /**
     * Makes the next paint redraw the root and all overlays, not only the topmost one.
     */
    public final void repaintAll() {
        drawAllScreens = true;
        repaint();
    }

    /**
     * Copies the logical-size buffer onto the real screen, turned by TRANS_ROT90, TRANS_ROT180 or
     * TRANS_ROT270 for rotations 1, 2 and 3. At rotation 0 nothing is done, since paint has
     * already drawn onto g.
     */
    private void drawBackBuffer(Image backBuffer, Graphics g, int width, int height) {
        if (SettingsStore.screenRotation != 0 && backBuffer != null) {
            switch (SettingsStore.screenRotation) {
                case 0: {
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    g.drawRegion(backBuffer, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 2: {
                    g.drawRegion(backBuffer, 0, 0, width, height, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 3: {
                    g.drawRegion(backBuffer, 0, 0, width, height, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }
    }

    public static void show(Displayable displayable) {
        DeviceHelper.getDisplay().setCurrent(displayable);
    }

    public final void run() {
        boolean needRepaint;
        while (running) {
            long timeSlice = System.currentTimeMillis();
            needRepaint = false;
            if (visible) {
                try {
                    // On the pass that takes the step past 3, the image is dropped and one last
                    // repaint brings back the panels.
                    if (transitionImage != null) {
                        transitionStep++;
                        if (transitionStep > 3) {
                            transitionImage = null;
                            needRepaint = true;
                        }
                    }
                    if (paused) {
                        // while paused only the animation advances; the rest of the pass is skipped
                        repaint();
                        animFrame++;
                        if (animFrame == 4) {
                            animFrame = 0;
                        }
                        continue;
                    }
                    // Only the topmost overlay, or the root when there are no overlays, is ticked,
                    // and tick runs only when needsRepaint returns true.
                    if (screenStack.size() > 0) {
                        Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
                        if (p.needsRepaint() && p.tick()) {
                            needsUpdate = true;
                        }
                    } else if (rootScreen != null && rootScreen.needsRepaint()
                            && rootScreen.tick()) {
                        needsUpdate = true;
                    }
                    if (needRepaint || transitionImage != null || needsUpdate) {
                        repaint();
                        // When enabled in the settings, serviceRepaints makes the pass wait until
                        // the queued paint has completed.
                        if (SettingsStore.serviceRepaints) {
                            serviceRepaints();
                        }
                        needsUpdate = false;
                    }
                } catch (Throwable t) {
                    // A failure in one pass is printed and the loop carries on with the next pass.
                    System.out.println((new StringBuffer("Error: ")).append(t.getClass().getName()).append(". Msg: ").append(t.getMessage()).toString());
                }
                // Runs on every visible pass, including passes with nothing to repaint.
                if (SettingsStore.flashBacklight) {
                    DeviceHelper.flashLights(1000, SettingsStore.backlightLevel);
                }
            }
            // If no pointer or key input arrives within idleExitTime milliseconds, the reader is
            // released and the application exits. A value of 0 or less disables this.
            if (SettingsStore.idleExitTime > 0
                    && System.currentTimeMillis() - lastInputTime > SettingsStore.idleExitTime) {
                if (ReaderCanvas.view != null) {
                    ReaderCanvas.view.releaseResources();
                }
                shutdown();
                Anyview.exit();
            }
            long timeUsed = System.currentTimeMillis() - timeSlice;
            // The sleep equals SettingsStore.sensitivity minus the time the pass took, floored at 3
            // ms. With 50 and 20 ms used, it sleeps 30 ms.
            timeUsed = SettingsStore.sensitivity - timeUsed;
            if (timeUsed < 3L) {
                timeUsed = 3L;
            }
            if (timeUsed > 0L) {
                try {
                    Thread.sleep(timeUsed);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Only re-requests full-screen mode; baseWidth and baseHeight keep the values SplashCanvas
     * recorded.
     */
    public final void sizeChanged(int width, int height) {
        setFullScreenMode(true);
    }

    private static int topBarHeight() {
        return 20;
    }

    /**
     * Makes this canvas current, lets the root react through onShow, and requests a full redraw.
     */
    public final void activate() {
        DeviceHelper.getDisplay().setCurrent(this);
        if (rootScreen != null) {
            rootScreen.onShow();
        }
        repaintAll();
    }

    public final void pointerPressed(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        if (paused) {
            return;
        }
        if (transitionImage != null) {
            return;
        }
        int actualX = x;
        int actualY = y;
        switch (SettingsStore.screenRotation) {
            case 0: {
                break;
            }
            // Quarter turn: a 240x320 canvas gives a logical screen 320 wide and 240 high, so a
            // touch at (40, 100) becomes (100, 200).
            case 1: {
                actualX = y;
                actualY = getScreenHeight() - x;
                break;
            }
            case 2: {
                actualX = getScreenWidth() - x;
                actualY = getScreenHeight() - y;
                break;
            }
            // The opposite quarter turn maps the same touch at (40, 100) to (320 - 100, 40) =
            // (220, 40).
            case 3: {
                actualX = getScreenWidth() - y;
                actualY = x;
                break;
            }
        }
        // Only the topmost overlay gets the press; the root is consulted only when there are no
        // overlays.
        if (screenStack.size() > 0) {
            Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
            if (p.onPointerPressed(actualX, actualY)) {
                repaint();
            }
            return;
        }
        if (rootScreen.onPointerPressed(actualX, actualY)) {
            repaint();
        }
    }

    public final void pointerDragged(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        if (paused) {
            return;
        }
        if (transitionImage != null) {
            return;
        }
        // Only the vertical coordinate is mapped, because dragScrollbar receives only y.
        int actualY = y;
        switch (SettingsStore.screenRotation) {
            case 0: {
                break;
            }
            case 1: {
                actualY = getScreenHeight() - x;
                break;
            }
            case 2: {
                actualY = getScreenHeight() - y;
                break;
            }
            case 3: {
                actualY = x;
                break;
            }
        }
        if (screenStack.size() > 0) {
            Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
            if (p.dragScrollbar(actualY)) {
                repaint();
            }
            return;
        }
        // Reached only with an empty stack, as in pointerPressed.
        if (rootScreen.dragScrollbar(actualY)) {
            repaint();
        }
    }

    /**
     * Unlike press and drag, a release is forwarded even while paused or during a transition.
     */
    public final void pointerReleased(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        int actualX = x;
        int actualY = y;
        switch (SettingsStore.screenRotation) {
            case 0: {
                break;
            }
            case 1: {
                actualX = y;
                actualY = getScreenHeight() - x;
                break;
            }
            case 2: {
                actualX = getScreenWidth() - x;
                actualY = getScreenHeight() - y;
                break;
            }
            case 3: {
                actualX = getScreenWidth() - y;
                actualY = x;
                break;
            }
        }
        if (screenStack.size() > 0) {
            Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
            if (p.onPointerReleased(actualX, actualY)) {
                repaint();
            }
            return;
        }
        if (rootScreen.onPointerReleased(actualX, actualY)) {
            repaint();
        }
    }

    /**
     * Repeats are logged and routed like releases, but through handleKeyRepeat.
     */
    public final void keyRepeated(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        System.out.println((new StringBuffer("keyRepeated = ")).append(keyCode).toString());
        if (paused) {
            return;
        }
        if (transitionImage != null) {
            return;
        }
        if (screenStack.size() > 0) {
            Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
            if (p.handleKeyRepeat(keyCode)) {
                repaint();
            }
        } else if (rootScreen != null && rootScreen.handleKeyRepeat(keyCode)) {
            repaint();
        }
    }

    /**
     * A press only records the key; its action runs on the matching release, through
     * handleKeyPress.
     */
    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        if (keyCode != pressedKey) {
            return;
        }
        // Cleared so that a second release of the same code, with no new press in between, is
        // ignored.
        pressedKey = 0;
        System.out.println((new StringBuffer("keyReleased = ")).append(keyCode).toString());
        if (paused) {
            return;
        }
        if (transitionImage != null) {
            return;
        }
        if (screenStack.size() > 0) {
            Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
            if (p.handleKeyPress(keyCode)) {
                repaint();
            }
        } else if (rootScreen != null && rootScreen.handleKeyPress(keyCode)) {
            repaint();
        }
    }

    public final void setScreen(Panel screen) {
        setScreenWithTransition(screen, -1);
    }

    public final void setScreenWithTransition(Panel screen, int transition) {
        applyScreen(screen, transition, false);
    }

    /**
     * Clears all overlays and makes screen the root. With animate, screen is prerendered into a
     * full-size transition image; no public caller passes true.
     */
    private void applyScreen(Panel screen, int transition, boolean animate) {
        screenStack.removeAllElements();
        // The root always gets the full logical size, and it is set before layout runs so that
        // layout uses it.
        screen.width = getScreenWidth();
        screen.height = getScreenHeight();
        screen.layout();
        drawAllScreens = true;
        if (!animate) {
            rootScreen = screen;
            repaint();
        } else {
            int width = getScreenWidth();
            int height = getScreenHeight();
            Image b = Image.createImage(width, height);
            screen.paintContent(b.getGraphics(), 0, 0);
            transitionType = transition;
            transitionStep = 0;
            if (transition == 2) {
                transitionX = getScreenWidth();
            } else if (transition == 5) {
                transitionX = 0;
            }
            transitionY = 0;
            transitionImage = b;
            rootScreen = screen;
            repaint();
        }
        // onAttach runs last, after the panel has become root and a repaint has been queued.
        if (screen != null) {
            screen.onAttach();
        }
    }

    public final void pushScreen(Panel screen) {
        pushScreenWithTransition(screen, -1);
    }

    /**
     * The panel being covered gets onHide first. The panel is pushed plainly when animation is off
     * in the settings, when transitionType is -1, or when it is a BaseScreen; otherwise it is
     * prerendered into transitionImage, which run then plays out.
     */
    public final void pushScreenWithTransition(Panel screen, int transitionType) {
        if (screenStack.size() > 0) {
            Panel p = (Panel) screenStack.elementAt(screenStack.size() - 1);
            p.onHide();
        } else if (rootScreen != null) {
            rootScreen.onHide();
        }
        if (!SettingsStore.animateScreens || transitionType == -1 || screen instanceof BaseScreen) {
            screen.layout();
            screenStack.addElement(screen);
            repaint();
            return;
        }
        transitionStep = 0;
        this.transitionType = transitionType;
        screen.layout();
        transitionX = screen.absX;
        transitionY = screen.absY;
        int width = screen.width;
        int height = screen.height;
        // The image is capped at the logical screen size, so a 400-pixel-wide panel on a 320-wide
        // screen gets a 320-wide image.
        if (width > getScreenWidth()) {
            width = getScreenWidth();
        }
        if (height > getScreenHeight()) {
            height = getScreenHeight();
        }
        transitionImage = Image.createImage(width, height);
        if (screen instanceof BaseScreen) {
            screen.setPosition(0, 0);
            screen.paintContent(transitionImage.getGraphics(), screen.absX, screen.absY);
            screen.setPosition(transitionX, transitionY);
        } else {
            screen.paintContent(transitionImage.getGraphics(), screen.absX, screen.absY);
        }
        // No repaint is requested here, because run repaints on every pass while transitionImage
        // is set.
        screenStack.addElement(screen);
    }

    /**
     * Releases the top overlay's resources and removes it. The new top overlay and the root both
     * get onShow, or only the root when no overlays remain; an empty stack is left alone.
     */
    public final synchronized void popScreen() {
        if (screenStack.size() > 0) {
            drawAllScreens = true;
            Panel panel = (Panel) screenStack.elementAt(screenStack.size() - 1);
            panel.releaseResources();
            screenStack.removeElementAt(screenStack.size() - 1);
            if (screenStack.size() > 0) {
                panel = (Panel) screenStack.elementAt(screenStack.size() - 1);
                panel.onShow();
                if (rootScreen != null) {
                    rootScreen.onShow();
                }
            } else if (rootScreen != null) {
                rootScreen.onShow();
            }
            repaint();
        }
    }

    /**
     * Removes every PopupMenu at any depth, rescanning from the bottom after each removal, then
     * calls onShow on the new top overlay or on the root.
     */
    public final synchronized void removeDialogs() {
        if (screenStack.size() < 1) {
            return;
        }
        int i;
        while ((i = indexOfDialog()) > -1) {
            screenStack.removeElementAt(i);
        }
        if (screenStack.size() > 0) {
            Panel panel = (Panel) screenStack.elementAt(screenStack.size() - 1);
            panel.onShow();
        } else if (rootScreen != null) {
            rootScreen.onShow();
        }
        repaint();
    }

    /**
     * Returns the index of the lowest PopupMenu in the stack, or -1 if there is none.
     */
    private synchronized int indexOfDialog() {
        if (screenStack.size() < 1) {
            return -1;
        }
        for (int i = 0; i < screenStack.size(); i++) {
            if (screenStack.elementAt(i) instanceof PopupMenu) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops the loop after its current pass and drops the singleton.
     */
    public final void shutdown() {
        if (running) {
            try {
                running = false;
            } catch (Throwable t) {
            }
        }
        instance = null;
    }

    /**
     * Quarter turns (1 and 3) swap the physical sides, so a 240x320 canvas reports a width of 320.
     */
    public final int getScreenWidth() {
        return SettingsStore.screenRotation == 0
                || SettingsStore.screenRotation == 2
                ? baseWidth
                : baseHeight;
    }

    public final int getScreenHeight() {
        return SettingsStore.screenRotation == 0
                || SettingsStore.screenRotation == 2
                ? baseHeight
                : baseWidth;
    }

    /**
     * Called when the canvas becomes visible again; it re-enables the loop, forces a full redraw
     * and calls onShow on the reader view if there is one.
     */
    public final void showNotify() {
        System.out.println("showNotify...");
        visible = true;
        setFullScreenMode(true);
        repaintAll();
        if (ReaderCanvas.view != null) {
            ReaderCanvas.view.onShow();
        }
    }

    public final void hideNotify() {
        System.out.println("hideNotify...");
        visible = false;
    }

    /**
     * Recentres the animation on the current logical size; a width of 240 gives a centerX of 110.
     */
    public static void setPaused(boolean b) {
        centerX = getInstance().getScreenWidth() - 20 >> 1;
        centerY = getInstance().getScreenHeight() - 20 >> 1;
        paused = b;
    }

    /**
     * Clamps the position to 0 through width minus 20 and 0 through height minus 20: x 300 on a
     * 240-wide screen becomes 220, and x -5 becomes 0.
     */
    public static void setPausedAt(boolean b, int x, int y) {
        centerX = x;
        centerY = y;
        if (x < 0) {
            centerX = 0;
        }
        if (x > getInstance().getScreenWidth() - 20) {
            centerX = getInstance().getScreenWidth() - 20;
        }
        if (y < 0) {
            centerY = 0;
        }
        if (y > getInstance().getScreenHeight() - 20) {
            centerY = getInstance().getScreenHeight() - 20;
        }
        paused = b;
    }

}
