package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image screen that decodes small files in place and hands large JPEG or animated GIF files to a
 * background thread started on this instance.
 */
public final class ImageViewer extends ReaderCanvas implements Runnable {

   /** Progressive image decoder */
   public ImageDecoder decoder = null;

   /** Animated image decoder */
   public GifDecoder gifDecoder = null;

   /** image pixel data buffer */
   public int[] pixels = null;

   /** 图片素材解码宽度 */
   public int pixelWidth;

   /** 图片素材解码高度 */
   public int pixelHeight;

   /** 图片素材统一居中画布中心 */
   public Image image = null;

   /** 图片素材按比例缩放后 */
   public Image scaledImage = null;

   /** image x position */
   public int imageX;

   /** image y position */
   public int imageY;

   /** 当前打开素材指针 */
   public int fileIndex = 0;

   /** 当前是否为浏览模式 */
   public boolean browsing = true;

   /**
    * 图片浏览.
    * @param files 文件列表
    * @param filePath 文件统一资源标识
    * @param mode 素材访问方式
    */
   public ImageViewer(FileList files, String filePath, byte mode) {
      super(files, filePath, mode);
      this.image = null;
      this.scaledImage = null;
      this.decoder = null;
      this.gifDecoder = null;

      // init menu
      MenuEntry[] edits = {
            new MenuEntry(Localizer.translate("Restore")),
            new MenuEntry(Localizer.translate("Fit Screen")),
            new MenuEntry(Localizer.translate("Alpha")),
            new MenuEntry(Localizer.translate("Set Wallpaper")),
            new MenuEntry(Localizer.translate("Save As"))
      };
      // Save As is listed but disabled, so selecting it has no handler below.
      edits[4].enabled = false;

      MenuEntry[] shares = {new MenuEntry(Localizer.translate("MMS"))};
      shares[0].enabled = false;

      MenuEntry[] entries = {
            MainScreen.openItem,
            new MenuEntry(Localizer.translate("Edit"), edits),
            new MenuEntry(Localizer.translate("Share"), shares),
            MainScreen.closeItem
      };

      PopupMenu m = new PopupMenu(this, entries);
      this.setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), m);

      // TextRenderer.loadFontData runs only when isLoaded already reports true.
      if (TextRenderer.isLoaded()) TextRenderer.loadFontData();
      if (BitmapFont.isBitmap()) BitmapFont.load("");
      if (ImageViewer.backgroundCache != null) ImageViewer.backgroundCache = null;
      SettingsStore.collectGarbage();
      this.recalculateLayout();
      // Opening last lets the menu and font setup above finish before any failure text or image is
      // prepared.
      open(filePath, mode);
   }

   public final void open(String filePath, byte mode) {
      super.setBook(filePath, mode);

      // show file name as title
      this.setTitle(filePath.substring(filePath.lastIndexOf('/') + 1));
      this.showContent = false;

      // image data pointer
      this.file = null;

      try {
         this.file = new FileFacade(filePath);

         // Files over 204800 bytes are not read here; caption holds the message that paint draws
         // while showContent stays false.
         if (this.file.getSize() > 200 * 1024) {
            this.caption = Localizer.translate("file too large");
         } else {
            // create gif decoder
            boolean decoded = false;
            // The cast to int is fine because only sizes up to 200 KB reach this line.
            byte[] data = this.file.readBytes((int) this.file.getSize());

            if (GifDecoder.isGifData(data)) {
               this.gifDecoder = new GifDecoder(data);
               // A GIF with a single frame falls through to Image.createImage, so only multi-frame
               // GIFs keep the decoder.
               decoded = this.gifDecoder.hasMultipleFrames();
            }

            if (!decoded) {
               this.gifDecoder = null;
               this.image = Image.createImage(data, 0, data.length);
               // Centering uses a right shift as a halving: a 176 wide view and a 100 wide image
               // give (176 - 100) >> 1 = 38.
               this.imageX = (this.width - this.image.getWidth()) >> 1;
               this.imageY = this.absY + this.getTitleHeight() + ((this.viewportHeight - this.image.getHeight()) >> 1);
               this.fileIndex = findCurrentIndex();
               this.showContent = true;
            }
         }
      } catch (OutOfMemoryError e) {
         // image too large
         this.showContent = false;
         // Memory exhaustion is caught apart from Exception so the error text still reaches the
         // screen instead of ending the app.
         this.caption = e.toString();
      } catch (Exception e) {
         this.showContent = false;
         this.caption = e.toString();
      } finally {
         try {
            // Closing runs on every path, and a failing close is ignored so it cannot hide the
            // result set above.
            if (this.file != null) this.file.close();
         } catch (Exception e) {
         }
      }

      // large jpg显示处理
      if ( !this.showContent &&
            (filePath.toLowerCase().endsWith(".jpg") ||
             filePath.toLowerCase().endsWith(".jpeg") ||
             this.gifDecoder != null) ) {
         // A failed or skipped direct decode of a JPEG, or any kept animated decoder, is retried
         // on a worker thread; showContent is set first so paint shows progress rather than the
         // error text.
         this.showContent = true;
         new Thread(this).start();
      }
   }


   public final void downPressed() {
      // Navigation keys do nothing while a background decode is still writing into pixels.
      if (this.decoder != null) return;

      if (this.browsing) {
         this.releaseResources();
         this.showNextImage();
      } else {
         // In pan mode the key moves the image by SettingsStore.imageMoveStep pixels instead of
         // changing files.
         this.imageY -= SettingsStore.imageMoveStep;
      }
   }

   public final void onZoom() {
      if (this.image != null) {
         this.imageX = (this.width - this.image.getWidth()) >> 1;
         this.imageY = this.absY + this.getTitleHeight() + ((this.viewportHeight - this.image.getHeight()) >> 1);
         // Recentering happens before the mode flips, so every switch between browse and pan
         // starts from the centered position.
         this.browsing = !this.browsing;
      }
   }

   public final void previousPage() {
      if (this.decoder != null) return;

      if (this.browsing) {
         this.releaseResources();
         this.showPreviousImage();
      } else {
         this.imageX += SettingsStore.imageMoveStep;
      }
   }

   public final void nextPage() {
      if (this.decoder != null) return;

      if (this.browsing) {
         this.releaseResources();
         this.showNextImage();
      } else {
         this.imageX -= SettingsStore.imageMoveStep;
      }
   }

   public final void upPressed() {
      if (this.decoder != null) return;

      if (this.browsing) {
         this.releaseResources();
         this.showPreviousImage();
      } else {
         this.imageY += SettingsStore.imageMoveStep;
      }
   }

   public final void cycleTheme() {
      String[] profiles = SettingsStore.loadProfileNames();

      // invert rgb value when only one profile
      if (profiles.length == 1) {
         // With a single profile, each color is inverted by subtracting it from 0xffffff, e.g.
         // 0x202020 becomes 0xdfdfdf; calling this twice restores the original.
         SettingsStore.foregroundColor = 0xffffff - SettingsStore.foregroundColor;
         SettingsStore.foreground2Color = 0xffffff - SettingsStore.foreground2Color;
         SettingsStore.backgroundColor = 0xffffff - SettingsStore.backgroundColor;
      } else {
         int index = SettingsStore.currentProfile + 1;
         // Wraps past the last profile back to index 0.
         if (index > profiles.length - 1) index = 0;
         SettingsStore.switchProfile(index);
         Theme.loadTheme(SettingsStore.backgroundPath);
         this.recalculateLayout();
      }
      this.repaintDisplay();
   }

   public final void releaseResources() {
      this.image = null;
      this.scaledImage = null;

      // stop decoding
      this.decoder = null;
      this.gifDecoder = null;
      SettingsStore.collectGarbage();

      // free base resources
      super.releaseResources();
   }

   public final void paint(Graphics g) {
      // repaint overlay instead
      if (! this.needsRedraw) {
         // When no full repaint is pending, only the overlay is redrawn over the existing frame.
         this.paintChrome(g);
         return;
      }
      
      // clear background first
      g.setColor(SettingsStore.backgroundColor);
      g.fillRect(absX, absY + getTitleHeight(), width, viewportHeight);

      if (!this.showContent) {
         int x = (this.width - TextRenderer.getStringWidth(this.caption)) >> 1;
         // The whole sum is halved, so the view top is halved too and the text sits above the true
         // center whenever the view top is not zero.
         int y = (this.absY + this.getTitleHeight() + (this.viewportHeight - TextRenderer.getLineHeight())) >> 1;
         TextRenderer.setAllColors(SettingsStore.foregroundColor);
         TextRenderer.drawString(g, this.caption, x, y);
         return;
      }

      if (this.scaledImage != null) {
         // draw resized image
         if (this.scaledImage != null) {
            g.drawImage(this.scaledImage, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT);
         }

         // draw top and bottom panel
         if (this.scaledImage == null ||
               this.browsing && (this.viewportHeight - this.scaledImage.getHeight()) > (this.getTitleHeight() >> 1)) {
            this.paintChrome(g);
         }
      } else {
         // draw progressive image
         if (this.image != null) {
            g.drawImage(this.image, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT);
         } else if (this.decoder != null) {
            // Before the first pixels exist, the decoder's percentage is shown as text instead.
            String text = Localizer.translate("process...") + this.decoder.getProgressPercent() + "%";
            int x = (this.width - this.getFont().stringWidth(text)) >> 1;
            int y = (this.absY + this.getTitleHeight() + (this.viewportHeight - this.getFont().getHeight())) >> 1;
            g.setColor(SettingsStore.foregroundColor);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         }

         // draw top and bottom panel
         if (this.image == null ||
               this.browsing && (this.viewportHeight - this.image.getHeight()) > (this.getTitleHeight() >> 1)) {
            this.paintChrome(g);
         }
      }

      // center point mode
      if (!this.browsing) {
         int ax = this.width >> 1;
         int ay = this.viewportHeight >> 1;
         // The 0x7f000000 mask sets the alpha byte of the arrow color to about half opacity; the
         // four arrows surround the center to mark pan mode.
         Theme.drawSpriteTinted(g, ax - 3, ay - 10, 1, 0x7f000000 | SettingsStore.foregroundColor);
         Theme.drawSpriteTinted(g, ax - 3, ay + 5, 2, 0x7f000000 | SettingsStore.foregroundColor);
         Theme.drawSpriteTinted(g, ax - 9, ay - 4, 3, 0x7f000000 | SettingsStore.foregroundColor);
         Theme.drawSpriteTinted(g, ax + 6, ay - 4, 4, 0x7f000000 | SettingsStore.foregroundColor);
      }
   }

   /**
    * @return 当前文件指针
    */
   private int findCurrentIndex() {
      // Returns -1 when bookFileName is not in the list.
      int index = -1;
      for (int i = 0; i < this.fileList.count; i++) {
         String name = (String) this.fileList.get(i);
         if (name.equals(this.bookFileName)) {
            index = i;
            break;
         }
      }
      return index;
   }

   /**
    * 浏览下一张图片.
    */
   private void showNextImage() {
      // The search starts at the current file's place in the list (fileIndex is stale after an
      // animated GIF) and visits each entry at most once.
      int start = fileIndex = findCurrentIndex();

      // find next image file
      for (int n = 0; n < this.fileList.count; n++) {
         fileIndex++;

         // abort when iterated
         if (start == fileIndex) return;

         // loop
         fileIndex = fileIndex > this.fileList.count - 1 ? 0 : fileIndex;

         // open image when matched
         String path = (String) this.fileList.get(fileIndex);
         String ext = Util.extensionOf(path);
         // Matching is by extension only; a file that will not decode still opens and shows its
         // error text.
         if (ext.equals(".png") || ext.equals(".gif")) {
            this.open(path, (byte) 0);
            return;
         } else if (ext.equals(".jpg") || ext.equals(".jpeg")) {
            this.open(path, (byte) 0);
            return;
         }
      }
   }

   /**
    * 浏览上一张图片.
    */
   private void showPreviousImage() {
      int start = fileIndex = findCurrentIndex();

      // find previous image file
      for (int n = 0; n < this.fileList.count; n++) {
         fileIndex--;

         // abort when iterated
         if (start == fileIndex) return;

         // loop
         fileIndex = fileIndex < 0 ? this.fileList.count - 1 : fileIndex;

         // open image when matched
         String path = (String) this.fileList.get(fileIndex);
         String ext = Util.extensionOf(path);
         if (ext.equals(".png") || ext.equals(".gif")) {
            this.open(path, (byte) 0);
            return;
         } else if (ext.equals(".jpg") || ext.equals(".jpeg")) {
            this.open(path, (byte) 0);
            return;
         }
      }
   }

   public final void saveReadingPosition() {
   }

   public final boolean onPointerReleased(int px, int py) {
      // In pan mode the pen moves the picture; the base would turn a drag into the menu.
      if (this.browsing && super.onPointerReleased(px, py)) return true;

      // pen movement
      if (this.scrollable && (py > this.viewportHeight - this.getBottomBarHeight() || this.pressY > this.viewportHeight - this.getBottomBarHeight())) return false;
      // The drag distance is pressed point minus released point, so the image moves against the
      // pen direction.
      int dy = this.pressY - py;
      int dx = this.pressX - px;
      this.imageX += dx;
      this.imageY += dy;
      return true;
   }

   public final void onItemCommandWithArgs(Component sender, Command c, Object[] params) {
      String label = c.getLabel();

      if (sender instanceof PopupMenu) {
         if (label.equals(MainScreen.openItem.name)) {
            // open
            display.pushScreenWithTransition(FileManager.create(null, this), 3);
            // The browser is pushed first and then rooted at the lastPath path.
            FileManager.create(null, null).open(SettingsStore.lastPath, (byte) 1);
         } else if (label.equals(MainScreen.closeItem.name)) {
            // back
            this.releaseResources();
            display.setScreen(new MainScreen());
         }else if (label.equals(Localizer.translate("Restore"))) {
            // edits
            scaledImage = null;
            // the picture goes back to its place before Fit Screen
            if (image != null) {
               imageX = (width - image.getWidth()) >> 1;
               imageY = absY + getTitleHeight() + ((viewportHeight - image.getHeight()) >> 1);
            }
            this.requestRepaint();
            this.repaintDisplay();
         } else if (label.equals(Localizer.translate("Fit Screen"))) {
            // edits
            if (image == null) return;
            int sw = width;
            int sh = viewportHeight;
            try {
               scaledImage = null;
               // scaledImage is cleared before scaling so the old copy can be reclaimed during the
               // allocation; any failure keeps the view unchanged.
               scaledImage = ColorUtil.resize(image, sw, sh);
               imageX = (width - scaledImage.getWidth()) >> 1;
               imageY = absY + getTitleHeight() + ((viewportHeight - scaledImage.getHeight()) >> 1);
               this.requestRepaint();
               this.repaintDisplay();
            } catch (Throwable e) {
            }
         }else if (label.equals(Localizer.translate("Alpha"))) {
            // 透明度设置
            display.pushScreen(new AlphaSettingsScreen(this));
         } else if (label.equals(Localizer.translate("Set Wallpaper"))) {
            // 壁纸设置
            if (image == null && scaledImage == null) {
               return;
            } else {
               try {
                  // The negated image offset is the image pixel now at the view's top-left corner;
                  // a picture that starts right of or below that corner is taken from its own.
                  int sx = imageX > 0 ? 0 : 0 - imageX;
                  int sy = imageY > 0 ? 0 : 0 - imageY;

                  // use scaled image 
                  if (scaledImage != null) {
                     int w = scaledImage.getWidth() - sx;
                     // When the visible part is narrower than the view, the crop restarts at
                     // column 0 and takes the full width, capped at the view width; e.g. width 300, sx
                     // 250, view 176 gives 50 < 176, so sx = 0 and w = 176.
                     sx = w < width ? 0 : sx;
                     w = w < width ? scaledImage.getWidth() : w;
                     w = w > scaledImage.getWidth() ? scaledImage.getWidth() : w;
                     w = w > width ? width : w;
                     int h = scaledImage.getHeight() - sy;
                     // The same clamp is applied vertically to sy and h.
                     sy = h < viewportHeight ? 0 : sy;
                     h = h < viewportHeight ? scaledImage.getHeight() : h;
                     h = h > scaledImage.getHeight() ? scaledImage.getHeight() : h;
                     h = h > viewportHeight ? viewportHeight : h;
                     int[] pixels = new int[w * h];
                     Image wallpaper = Image.createImage(scaledImage, sx, sy, w, h, 0);
                     wallpaper.getRGB(pixels, 0, wallpaper.getWidth(), 0, 0,
                           wallpaper.getWidth(), wallpaper.getHeight());
                     // The scaled copy is dropped before saving to free memory, so the view falls
                     // back to the original image afterwards.
                     scaledImage = null;
                     SettingsStore.collectGarbage();
                     saveBackground(w, h, pixels);

                     // use origin image 
                  } else {
                     int w = image.getWidth() - sx;
                     sx = w < width ? 0 : sx;
                     w = w < width ? image.getWidth() : w;
                     w = w > image.getWidth() ? image.getWidth() : w;
                     w = w > width ? width : w;
                     int h = image.getHeight() - sy;
                     sy = h < viewportHeight ? 0 : sy;
                     h = h < viewportHeight ? image.getHeight() : h;
                     h = h > image.getHeight() ? image.getHeight() : h;
                     h = h > viewportHeight ? viewportHeight : h;
                     int[] pixels = new int[w * h];
                     Image wallpaper = Image.createImage(image, sx, sy, w, h, 0);
                     wallpaper.getRGB(pixels, 0, wallpaper.getWidth(), 0, 0,
                           wallpaper.getWidth(), wallpaper.getHeight());
                     SettingsStore.collectGarbage();
                     saveBackground(w, h, pixels);
                  }

                  // saveBackground writes nothing without a system path
                  this.showError(Localizer.translate("".equals(SettingsStore.systemPath) ? "failed!" : "Success"));
               } catch (Throwable e) {
                  // The 1020 prefix is shown with the error text.
                  this.showError("1020:" + e.toString());
               } finally {
                  // free cached resources
                  SettingsStore.collectGarbage();
               }
            }
         }
      } else if (sender instanceof FileBrowser) {
         HistoryScreen.openEntry(new FileRecord((String) params[0], 0L, (byte) 0));
      }
   }

   public final void filterChannels(int red, int green, int blue, int alpha) {
      if (this.image == null) return;

      // The previous copy is released before the new one is built, so a failed filter leaves
      // scaledImage null.
      scaledImage = null;
      try {
         this.scaledImage = ColorUtil.filterChannels(image, red, green, blue, alpha);
         this.requestRepaint();
         this.repaintDisplay();
      } catch (Exception e) {
      } finally {

         SettingsStore.collectGarbage();
      }
   }

   /**
    * 解码时初始化图片数据缓冲.
    * @param w 图片宽度
    * @param h 图片高度
    */
   public final void initPixels(int w, int h) {
      this.pixelWidth = w;
      this.pixelHeight = h;
      // Sizes the buffer that setPixel fills; w * h ints are held until run releases them.
      this.pixels = new int[w * h];
   }

   /**
    * 解码时写入RGB颜色.
    * @param x X轴素材坐标
    * @param y Y轴素材坐标
    * @param c 颜色值（原生RGB值）
    */
   public final void setPixel(int x, int y, int c) {
      int cell = y * this.pixelWidth + x;
      // Only the upper bound is checked: writes past the end are dropped, and a negative index
      // would throw.
      if (cell < this.pixels.length) this.pixels[cell] = c;
   }

   /**
    * @param x X轴素材坐标
    * @param y Y轴素材坐标
    * @return 读取预解码素材坐标颜色值
    */
   public final int getPixel(int x, int y) {
      int cell = y * this.pixelWidth + x;
      // Reads past the end return 0 instead of throwing.
      return cell < this.pixels.length ? this.pixels[cell] : 0;
   }

   /**
    * 基于内存素材解码JPEG素材并据此生成显示数据.
    */
   public final void run() {
      // Animated GIFs are advanced in tick instead, so this thread does nothing for them.
      if (this.gifDecoder != null) return;

      try {
         this.file = new FileFacade(this.bookFileName);
         this.decoder = new ImageDecoder();

         // set max size
         this.decoder.setSize(this.width, this.viewportHeight);

         // decode data and display
         try {
            // a zip entry is named "<zip>.zip#<entry>", as FileFacade reads it
            if (this.bookFileName.toLowerCase().indexOf(".zip#") <= 0) {
               // Files under 512000 bytes are read into memory first; larger ones are streamed
               // from the file.
               if (this.file.getSize() < 500 * 1024) {
                  byte[] data = this.file.readBytes((int) this.file.getSize());
                  ByteArrayInputStream is = new ByteArrayInputStream(data);
                  this.decoder.load(is, this);
                  is.close();
               } else {
                  this.decoder.load(this.file.openDataInput(), this);
               }
            } else {
               FileInfo info = FileManager.zipExtractor.findEntry(bookFileName.substring(bookFileName.lastIndexOf('#') + 1));
               System.out.println(info);

               // Inside a zip only entries under 256000 bytes are decoded; larger ones show a
               // message and return before an image is built.
               if (this.file.getSize() < 250 * 1024) {
                  byte[] data = this.file.readBytes((int) this.file.getSize());
                  ByteArrayInputStream is = new ByteArrayInputStream(data);
                  this.decoder.load(is, this);
                  is.close();
               } else {
                  this.showContent = false;
                  this.caption = Localizer.translate("in zip & too large");
                  return;
               }
            }
         } catch (Exception e) {
            // a picture cut short keeps what was decoded; one never started shows the error
            if (this.pixels == null) throw e;
         }

         // create image when decoded
         this.image = Image.createRGBImage(this.pixels, this.pixelWidth, this.pixelHeight, false);
         this.imageX = (this.width - this.image.getWidth()) >> 1;
         this.imageY = this.absY + this.getTitleHeight() + ((this.viewportHeight - this.image.getHeight()) >> 1);
         this.fileIndex = findCurrentIndex();

         // redraw changes
         this.requestRepaint();
         this.repaintDisplay();
      } catch (Throwable e) {
         e.printStackTrace();
         // image too large
         this.showContent = false;
         this.caption = e.toString();
      } finally {
         // Clearing decoder always unblocks navigation, even after an error.
         this.decoder = null;
         this.pixels = null;
         SettingsStore.collectGarbage();
         try {
            if (this.file != null) this.file.close();
         } catch (Exception e) {
         }
      }
   }


   /**
    * @return 是否需要重绘
    */
   public final boolean needsRepaint() {
      boolean graphicsChanged = super.needsRepaint();
      if (graphicsChanged) return true;
      // An active decoder keeps the screen repainting for progress or animation.
      return this.decoder != null || this.gifDecoder != null;
   }

   /**
    * 预处理视图动画帧.
    */
   public final boolean tick() {
      boolean graphicsChanged = super.tick();
      if (graphicsChanged) return graphicsChanged;

      // update animation frame
      if (this.gifDecoder != null) {
         // nextImage may return null, in which case the position is left unchanged.
         this.image = this.gifDecoder.nextImage();
         if (this.image != null) {
            this.imageX = (this.width - this.image.getWidth()) >> 1;
            this.imageY = this.absY + this.getTitleHeight() + ((this.viewportHeight - this.image.getHeight()) >> 1);
         }
      }

      return this.decoder != null || this.gifDecoder != null;
   }
}
