/*
 * Exports a list of JavaFX page nodes in three ways: sending them to a printer the user picks,
 * writing PNG files, or writing a single A4 PDF. Each public entry point does nothing when the
 * page list is null or empty, and stops when AuthCodeDialog reports no authorization. PNG and PDF
 * export use a small modal progress window and render one page per Platform.runLater step. Each
 * step schedules the next until the index passes the last page, and the chain stops at the first
 * failure. The static lastExportDir is shared by all instances and seeds the save dialog's
 * starting folder.
 */
package com.example.workbookgenerator.export;

import com.example.workbookgenerator.authcode.AuthCodeDialog;
import com.example.workbookgenerator.diag.DiagLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class ExportPrintService {

    /**
     * Set only by rememberExportDir after a save dialog returns a real directory, and read by
     * defaultExportDir. Being static, it carries over between exports and between instances for
     * the life of the JVM.
     */
    private static File lastExportDir;

    private static Printer pickPreferredPrinter(Printer current) {
        if (current != null && !isVirtualPdfPrinter(current.getName())) {
            return current;
        }
        for (Printer p : Printer.getAllPrinters()) {
            if (p == null) continue;
            if (isVirtualPdfPrinter(p.getName())) continue;
            return p;
        }
        return current != null ? current : Printer.getDefaultPrinter();
    }

    private static boolean isVirtualPdfPrinter(String name) {
        if (name == null) return false;
        String n = name.toLowerCase();
        return n.contains("print to pdf")
                || n.contains("microsoft print to pdf")
                || n.contains("wps pdf")
                || n.contains("pdf")
                || n.contains("xps")
                || n.contains("document writer")
                || n.contains("fax");
    }

    /**
     * Prints every page into one PrinterJob on A4 portrait with zero requested margins. The call
     * returns early without printing if the user cancels the printer choice or no job can be
     * created.
     */
    public void printPages(List<? extends Node> pages, Stage owner) {
        if (pages == null || pages.isEmpty()) return;
        if (!AuthCodeDialog.ensureAuthorizedOrShow(owner)) return;

        System.out.println("[ExportPrintService][printPages] start pages=" + pages.size());
        DiagLog.info("打印开始 pages=" + pages.size());

        // Returns null both when no printers exist and when the user cancels, and both cases end
        // the method here.
        Printer fxPrinter = chooseFxPrinterByDialog(owner);
        System.out.println("[ExportPrintService][printPages] fx.dialog selectedPrinter="
                + (fxPrinter == null ? "null" : fxPrinter.getName()));
        if (fxPrinter == null) {
            System.out.println("[ExportPrintService][printPages] user canceled fx printer dialog");
            return;
        }

        PrinterJob job = PrinterJob.createPrinterJob(fxPrinter);
        if (job == null) {
            System.out.println("[ExportPrintService][printPages] createPrinterJob(fxPrinter)=null");
            return;
        }
        System.out.println("[ExportPrintService][printPages] job.createdWithPrinter="
                + (job.getPrinter() == null ? "null" : job.getPrinter().getName()));
        PageLayout layout = job.getPrinter().createPageLayout(
                Paper.A4,
                PageOrientation.PORTRAIT,
                0, 0, 0, 0
        );
        System.out.println("[ExportPrintService][printPages] pageLayout printableW="
                + layout.getPrintableWidth() + " printableH=" + layout.getPrintableHeight()
                + " paper=" + layout.getPaper());

        int i = 0;
        for (Node page : pages) {
            i++;
            // CSS and layout are applied before scaledToFit measures the node, so a node that has
            // not been shown yet reports its real bounds rather than zero.
            forceCssAndLayout(page);
            Node printable = scaledToFit(page, layout.getPrintableWidth(), layout.getPrintableHeight());
            System.out.println("[ExportPrintService][printPages] printPage start page=" + i + "/" + pages.size());
            // If a page fails, the job is ended at once, the remaining pages are not sent, and the
            // user is told which page failed.
            boolean printed = job.printPage(layout, printable);
            System.out.println("[ExportPrintService][printPages] printPage result page=" + i + " printed=" + printed);
            if (!printed) {
                System.out.println("[ExportPrintService][printPages] printPage failed; will endJob and return");
                job.endJob();
                showError(owner, "打印失败", "第 " + i + " 页未能打印，打印已停止。");
                return;
            }
        }
        System.out.println("[ExportPrintService][printPages] endJob start");
        job.endJob();
        System.out.println("[ExportPrintService][printPages] endJob done");
    }

    /**
     * Offers every installed printer in a choice dialog. The system default is preselected, or the
     * first printer when there is no default.
     */
    private Printer chooseFxPrinterByDialog(Stage owner) {
        List<Printer> printers = new ArrayList<>(Printer.getAllPrinters());
        if (printers.isEmpty()) return null;

        Printer initial = Printer.getDefaultPrinter();
        if (initial == null) initial = printers.get(0);

        ChoiceDialog<Printer> dialog = new ChoiceDialog<>(initial, printers);
        dialog.setTitle("选择打印机");
        dialog.setHeaderText(null);
        dialog.setContentText("打印机：");
        // The owner is attached only when it already has a scene.
        if (owner != null && owner.getScene() != null) dialog.initOwner(owner);
        Optional<Printer> chosen = dialog.showAndWait();
        return chosen.orElse(null);
    }

    /**
     * Asks for a target file, checks its folder, confirms when there are several pages, then
     * starts the page-by-page chain at index 0.
     */
    public void exportAsPng(List<? extends Node> pages, Stage owner) {
        if (pages == null || pages.isEmpty()) return;
        if (!AuthCodeDialog.ensureAuthorizedOrShow(owner)) return;

        FileChooser fc = new FileChooser();
        fc.setTitle("导出 PNG");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
        fc.setInitialFileName("练习题.png");
        File initialDir = defaultExportDir();
        if (initialDir != null) {
            try {
                fc.setInitialDirectory(initialDir);
            } catch (Exception ignored) {
            }
        }
        File file = fc.showSaveDialog(owner);
        if (file == null) return;

        // The parent folder must exist as a directory, because multi-page names are built inside
        // it.
        File dir = file.getParentFile();
        if (dir == null || !dir.isDirectory()) {
            showError(owner, "导出失败", "保存位置无效，请重新选择一个文件夹后再保存。");
            return;
        }
        rememberExportDir(dir);

        // A name without a dot gets ".png" appended, while a name that already has any extension
        // is kept as typed.
        File target = withExtension(file, ".png");
        // With more than one page, each page gets its own numbered file and the chosen name serves
        // only as a prefix.
        boolean multi = pages.size() > 1;

        if (multi) {
            boolean go = confirm(owner, "导出 PNG",
                    "当前字帖共 " + pages.size() + " 页，将导出 " + pages.size()
                            + " 个 PNG 文件（文件名以“" + stripExtension(target.getName()) + "”开头自动编号）。\n是否继续？");
            if (!go) return;
        }

        List<File> written = new ArrayList<>();
        DiagLog.info("导出 PNG 开始 pages=" + pages.size() + " multi=" + multi);
        ExportProgress progress = ExportProgress.show(owner, "正在导出 PNG", pages.size());
        exportPngPage(pages, 0, target, dir, multi, written, progress, owner);
    }

    /**
     * Writes page index and then schedules index + 1. On the first failure it closes the progress
     * window, shows the error and returns, so files already written remain and finishPngExport is
     * not reached.
     */
    private void exportPngPage(List<? extends Node> pages, int index, File target, File dir, boolean multi, List<File> written, ExportProgress progress, Stage owner) {
        if (index >= pages.size()) {
            progress.close();
            finishPngExport(owner, written);
            return;
        }

        progress.update(index + 1);
        DiagLog.info("导出 PNG 第 " + (index + 1) + "/" + pages.size() + " 页");

        Node page = pages.get(index);
        // Example: with target "sheet.png", index 0 gives "sheet_001.png" and index 11 gives
        // "sheet_012.png". The three-digit padding keeps file listings in page order up to 999
        // pages.
        File out = multi
                ? new File(dir, stripExtension(target.getName()) + "_" + String.format("%03d", index + 1) + ".png")
                : target;

        try {
            BufferedImage img = snapshotNode(page);
            // ImageIO.write returns false rather than throwing when no writer exists for the
            // format.
            boolean ok = ImageIO.write(img, "png", out);
            if (!ok) {
                progress.close();
                showError(owner, "导出失败", "写入文件失败（没有可用的 PNG 编码器）：\n" + out.getAbsolutePath());
                return;
            }
            // The existence and non-zero length check catches writes that reported success but
            // left no usable file.
            if (!out.isFile() || out.length() <= 0) {
                progress.close();
                showError(owner, "导出失败", "文件未能正常生成，请检查目标目录是否可写：\n" + out.getAbsolutePath());
                return;
            }
            written.add(out);
        } catch (Exception ex) {
            ex.printStackTrace();
            progress.close();
            showError(owner, "导出失败", "写入文件时出错：" + ex.getMessage() + "\n" + out.getAbsolutePath());
            return;
        }

        // Deferring the next page lets the FX thread repaint the progress window between pages
        // instead of blocking until the end.
        Platform.runLater(() -> exportPngPage(pages, index + 1, target, dir, multi, written, progress, owner));
    }

    /**
     * For a single file the full path is shown. For several files only the shared folder is shown,
     * taken from the first written file.
     */
    private void finishPngExport(Stage owner, List<File> written) {
        if (written.isEmpty()) return;
        if (written.size() == 1) {
            showInfo(owner, "导出成功", "已导出 1 个文件：\n" + written.getFirst().getAbsolutePath());
        } else {
            showInfo(owner, "导出成功", "已导出 " + written.size() + " 个文件：\n"
                    + written.getFirst().getParentFile().getAbsolutePath());
        }
    }

    /**
     * Uses the same dialog and folder checks as PNG export, but all pages go into one PDDocument.
     * That document is passed along the chain and closed either after saving or on the first
     * error.
     */
    public void exportAsPdf(List<? extends Node> pages, Stage owner) {
        if (pages == null || pages.isEmpty()) return;
        if (!AuthCodeDialog.ensureAuthorizedOrShow(owner)) return;

        FileChooser fc = new FileChooser();
        fc.setTitle("导出 PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        fc.setInitialFileName("练习题.pdf");
        File initialDir = defaultExportDir();
        if (initialDir != null) {
            try {
                fc.setInitialDirectory(initialDir);
            } catch (Exception ignored) {
            }
        }
        File file = fc.showSaveDialog(owner);
        if (file == null) return;

        File dir = file.getParentFile();
        if (dir == null || !dir.isDirectory()) {
            showError(owner, "导出失败", "保存位置无效，请重新选择一个文件夹后再保存。");
            return;
        }
        rememberExportDir(dir);

        File target = withExtension(file, ".pdf");

        DiagLog.info("导出 PDF 开始 pages=" + pages.size());
        ExportProgress progress = ExportProgress.show(owner, "正在导出 PDF", pages.size());

        PDDocument doc = new PDDocument();
        exportPdfPage(doc, pages, 0, target, progress, owner);
    }

    private void exportPdfPage(PDDocument doc, List<? extends Node> pages, int index, File target, ExportProgress progress, Stage owner) {
        // Past the last page, the document is saved and closed. A save failure still closes the
        // document before the error is shown.
        if (index >= pages.size()) {
            progress.close();
            try {
                doc.save(target);
                doc.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    doc.close();
                } catch (Exception ignored) {
                }
                showError(owner, "导出失败", "写入 PDF 时出错：" + ex.getMessage() + "\n" + target.getAbsolutePath());
                return;
            }

            // As with PNG, success is reported only if the file exists and is non-empty after
            // saving.
            if (target.isFile() && target.length() > 0) {
                showInfo(owner, "导出成功", "已导出 PDF：\n" + target.getAbsolutePath());
            } else {
                showError(owner, "导出失败", "PDF 未能正常生成，请检查目标目录是否可写：\n" + target.getAbsolutePath());
            }
            return;
        }

        progress.update(index + 1);
        DiagLog.info("导出 PDF 第 " + (index + 1) + "/" + pages.size() + " 页");

        try {
            BufferedImage img = snapshotNode(pages.get(index));

            // Every PDF page is A4 in PDF points (about 595 by 842), whatever the size of the
            // node.
            PDRectangle a4 = PDRectangle.A4;
            PDPage pdfPage = new PDPage(a4);
            doc.addPage(pdfPage);

            // LosslessFactory embeds the snapshot without lossy compression, keeping line work
            // sharp.
            PDImageXObject pdImage = LosslessFactory.createFromImage(doc, img);

            float pageW = a4.getWidth();
            float pageH = a4.getHeight();
            float imgW = pdImage.getWidth();
            float imgH = pdImage.getHeight();

            // The image is fitted inside the page at its aspect ratio and centred. Example: an
            // 800x1100 node snapshots at 1600x2200. The scale is min(595.3/1600, 841.9/2200) =
            // 0.372, giving about 595x819 drawn at x=0, y≈11.7 (the PDF origin is bottom-left).
            float scale = Math.min(pageW / imgW, pageH / imgH);
            float drawW = imgW * scale;
            float drawH = imgH * scale;
            float x = (pageW - drawW) / 2f;
            float y = (pageH - drawH) / 2f;

            // Closing the content stream through try-with-resources finishes this page's drawing
            // before the next page is added.
            try (PDPageContentStream cs = new PDPageContentStream(doc, pdfPage)) {
                cs.drawImage(pdImage, x, y, drawW, drawH);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            progress.close();
            try {
                doc.close();
            } catch (Exception ignored) {
            }
            showError(owner, "导出失败", "写入 PDF 时出错：" + ex.getMessage() + "\n" + target.getAbsolutePath());
            return;
        }

        Platform.runLater(() -> exportPdfPage(doc, pages, index + 1, target, progress, owner));
    }

    /**
     * Picks the starting folder in this order: the last used export folder, then home/Pictures,
     * then home/Desktop, then home itself, and null if none of these is a directory.
     */
    private static File defaultExportDir() {
        if (lastExportDir != null && lastExportDir.isDirectory()) {
            return lastExportDir;
        }
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) return null;
        File pictures = new File(home, "Pictures");
        if (pictures.isDirectory()) return pictures;
        File desktop = new File(home, "Desktop");
        if (desktop.isDirectory()) return desktop;
        File homeDir = new File(home);
        return homeDir.isDirectory() ? homeDir : null;
    }

    private static void rememberExportDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            lastExportDir = dir;
        }
    }

    /**
     * Examples: "sheet" becomes "sheet.png", "sheet.PNG" is kept because the check ignores case,
     * and "sheet.v2" is kept unchanged.
     */
    private static File withExtension(File file, String ext) {
        String name = file.getName();
        if (name.toLowerCase().endsWith(ext)) return file;
        if (name.contains(".")) return file;
        return new File(file.getParentFile(), name + ext);
    }

    private void showError(Stage owner, String title, String message) {
        showAlert(owner, title, message, Alert.AlertType.ERROR);
    }

    private void showInfo(Stage owner, String title, String message) {
        showAlert(owner, title, message, Alert.AlertType.INFORMATION);
    }

    private void showAlert(Stage owner, String title, String message, Alert.AlertType type) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }

    private boolean confirm(Stage owner, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (owner != null) {
            alert.initOwner(owner);
        }
        // True only when OK is pressed. Cancel or closing the dialog yields false.
        return alert.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
    }

    /**
     * Adding the node to the new StackPane detaches it from any former parent, since a JavaFX node
     * can have only one parent. The wrapper is fixed at the target size, and the Scale is applied
     * to the node around its origin. The node sits in a Group, whose bounds take in that Scale,
     * so the wrapper neither resizes the node nor centres it by its unscaled size. Example: an
     * 800x1100 node on a 595x842 area gives min(0.744, 0.765) = 0.744.
     */
    private Node scaledToFit(Node node, double targetW, double targetH) {
        StackPane wrapper = new StackPane(new Group(node));
        wrapper.setPrefSize(targetW, targetH);
        wrapper.setMinSize(targetW, targetH);
        wrapper.setMaxSize(targetW, targetH);

        double w = node.getBoundsInLocal().getWidth();
        double h = node.getBoundsInLocal().getHeight();
        // Falls back to parent bounds when local bounds are empty, for example when the content
        // size comes from transforms.
        if (w <= 0 || h <= 0) {
            w = node.getBoundsInParent().getWidth();
            h = node.getBoundsInParent().getHeight();
        }
        if (w > 0 && h > 0) {
            double scaleX = targetW / w;
            double scaleY = targetH / h;
            double scale = Math.min(scaleX, scaleY);
            // If no usable size or finite scale is found, the node is returned wrapped but
            // unscaled.
            if (Double.isFinite(scale) && scale > 0) {
                node.getTransforms().add(new Scale(scale, scale));
            }
        }

        wrapper.setAlignment(Pos.CENTER);
        return wrapper;
    }

    /**
     * Layout only runs for Parent nodes. A plain node gets CSS alone. A resizable node that has
     * not been shown first takes its preferred size, so it is measured at that size.
     */
    private void forceCssAndLayout(Node node) {
        if (node == null) return;
        node.applyCss();
        node.autosize();
        if (node instanceof Parent parent) {
            parent.layout();
        }
    }

    /**
     * Renders at twice the node's size on a white fill, so transparent areas come out white and an
     * 800x1100 node gives a 1600x2200 image.
     */
    private BufferedImage snapshotNode(Node node) {
        node.applyCss();

        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.WHITE);

        double scale = 2.0;
        params.setTransform(new Scale(scale, scale));

        WritableImage fxImg = node.snapshot(params, null);
        return SwingFXUtils.fromFXImage(fxImg, null);
    }

    /**
     * An index of 0 or less leaves the name whole: "report" has no dot, and ".png" has only a
     * leading dot. "a.b.png" becomes "a.b".
     */
    private String stripExtension(String name) {
        int idx = name.lastIndexOf('.');
        if (idx <= 0) return name;
        return name.substring(0, idx);
    }

    /**
     * A borderless, application-modal window with a label and a bar. It is created and shown
     * through show(), updated once per page and closed on completion or error.
     */
    private static final class ExportProgress {

        private final Stage stage;
        private final Label label;
        private final ProgressBar bar;
        private final String title;
        private final int total;

        private ExportProgress(Stage owner, String title, int total) {
            this.stage = new Stage();
            this.label = new Label();
            this.bar = new ProgressBar(0);
            this.title = title;
            // Clamping total to at least 1 keeps update from dividing by zero.
            this.total = Math.max(1, total);

            stage.initModality(Modality.APPLICATION_MODAL);
            if (owner != null) {
                stage.initOwner(owner);
            }
            stage.initStyle(StageStyle.UNDECORATED);

            label.setStyle("-fx-text-fill: #374151; -fx-font-size: 12px;");
            bar.setPrefWidth(230);

            label.setText(title + "：准备中…");

            VBox box = new VBox(9, label, bar);
            box.setPadding(new Insets(15, 20, 15, 20));
            box.setStyle("-fx-background-color: white; -fx-border-color: #E5E7EB; -fx-border-radius: 8; -fx-background-radius: 8;"
                    + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 10, 0, 0, 2);");

            stage.setScene(new Scene(box));
            stage.setResizable(false);
        }

        static ExportProgress show(Stage owner, String title, int total) {
            ExportProgress progress = new ExportProgress(owner, title, total);
            progress.stage.show();
            return progress;
        }

        void update(int page) {
            // Example: page 3 of 4 sets the bar to 0.75, and the min keeps the value at no more
            // than 1.0 if page exceeds total.
            bar.setProgress(Math.min(1.0, (double) page / total));
            label.setText(title + "：第 " + page + "/" + total + " 页");
        }

        /**
         * Exceptions are swallowed so that error paths can always call close before showing their
         * own dialog.
         */
        void close() {
            try {
                stage.close();
            } catch (Exception ignored) {
            }
        }
    }
}
