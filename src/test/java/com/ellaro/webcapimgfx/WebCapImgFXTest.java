/*
 * JUnit tests that start the JavaFX toolkit once, build a fresh WebCapImgFX window before each
 * test and close it after, then drive its controls found by id. All reads and writes of the scene
 * go through fx, which queues a task on the FX thread and blocks up to 30 seconds for its result;
 * waitFor polls a condition the same way. Pages are small HTML files whose body carries one style,
 * and capture loads one and returns the preview once it changes. The save tests also need xdotool
 * and a display to answer the native file dialog.
 */
package com.ellaro.webcapimgfx;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// Drives the real window that WebCapImgFX.start builds, on pages written to a temporary folder.
class WebCapImgFXTest
{
    /**
     * JUnit gives each test its own empty folder, so pages and saved files never leak between
     * tests.
     */
    @TempDir Path dir;
    private Stage stage;

    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> { });
        // Without this, closing the only window in closeWindow would end the toolkit and the next
        // test's runLater calls would fail.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openWindow() throws Exception {
        // The Stage must be created and started on the FX thread, so the whole setup runs inside
        // fx.
        stage = fx(() -> {
            Stage shown = new Stage();
            new WebCapImgFX().start(shown);
            return shown;
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        fx(() -> stage.close());
    }

    @Test
    void startShowsTheWindow() throws Exception {
        fx(() -> {
            assertEquals("WebCapImgFX", stage.getTitle());
            assertTrue(stage.isShowing() && stage.getMinWidth() == 800 && stage.getHeight() >= 600);
            assertEquals(32, stage.getIcons().get(0).getWidth());
            assertEquals(14, ((TextField) node("urlOfPhoto")).getFont().getSize());
            assertEquals("https://www.google.com/", ((WebView) node("webView")).getEngine().getLocation());
        });
    }

    @Test
    void captureShowsThePageAndEnablesSave() throws Exception {
        // The pixel at (50,50) is inside the page, so it must equal the body colour at full alpha;
        // the first capture uses Enter, the second the button.
        assertEquals(0xffc03030, capture("background:#c03030", true).getPixelReader().getArgb(50, 50));
        assertFalse(fx(() -> node("saveBttn").isDisabled()));
        assertEquals(0xff3030c0, capture("background:#3030c0", false).getPixelReader().getArgb(50, 50));
    }

    @Test
    void webViewFallsBackForImplausibleSizes() throws Exception {
        // A 2000px wide page gives a 1080 wide picture and a 3000px tall one gives 1920, yet a
        // 2000px tall page keeps its height.
        assertEquals(1080, capture("width:2000px", true).getWidth());
        assertEquals(1920, capture("height:3000px", true).getHeight());
        assertEquals(2000, capture("height:2000px", true).getHeight());
    }

    @Test
    void failedLoadChangesNothing() throws Exception {
        Worker<?> worker = fx(() -> {
            ((TextField) node("urlOfPhoto")).setText(dir.resolve("missing.html").toUri().toString());
            ((Button) node("takePhotoBttn")).fire();
            return ((WebView) node("webView")).getEngine().getLoadWorker();
        });
        waitFor(() -> worker.getState() == Worker.State.FAILED);
        // The pause gives any late handler time to run before checking that the preview stayed
        // empty and Save stayed disabled.
        Thread.sleep(500);
        assertTrue(fx(() -> ((ImageView) node("imageView")).getImage() == null && node("saveBttn").isDisabled()));
    }

    @Test
    void zoomStepsTenPercent() throws Exception {
        fx(() -> {
            ImageView view = (ImageView) node("imageView");
            // Handlers are called directly with a null event, so this only passes while they
            // ignore their event argument.
            node("scrollWindow").getOnMouseClicked().handle(null);
            assertSame(node("scrollWindow"), stage.getScene().getFocusOwner());
            node("zoomInLabel").getOnMouseClicked().handle(null);
            // From 800 by 600, zoom in gives 880 by 660; zoom out returns to exactly 800, so a
            // step is a fixed 80 wide, not 10 percent of the current size, which would give 792.
            assertEquals(660, view.getFitHeight(), 0.001);
            assertEquals(880, view.getFitWidth(), 0.001);
            node("zoomOutLabel").getOnMouseClicked().handle(null);
            assertEquals(800, view.getFitWidth(), 0.001);
            // Only a scroll with Control and a non-zero delta zooms: +40 goes to 880, the plain
            // and zero scrolls leave it, and -40 returns to 800.
            scroll(true, 40);
            scroll(false, -40);
            scroll(true, 0);
            assertEquals(880, view.getFitWidth(), 0.001);
            scroll(true, -40);
            assertEquals(800, view.getFitWidth(), 0.001);
        });
    }

    @Test
    void clearEmptiesEverything() throws Exception {
        capture("background:#c03030", true);
        fx(() -> {
            ((Button) node("clearBttn")).fire();
            assertEquals("", ((TextField) node("urlOfPhoto")).getText());
            // Clear leaves an empty image of width 0 in the preview rather than null.
            assertEquals(0, ((ImageView) node("imageView")).getImage().getWidth());
            assertTrue(node("saveBttn").isDisabled());
        });
    }

    @Test
    void saveAddsPngToTheChosenName() throws Exception {
        Image image = capture("background:#c03030", true);
        answerSaveDialog("Return");
        BufferedImage saved = ImageIO.read(dir.resolve("name.png").toFile());
        assertEquals(image.getHeight(), saved.getHeight());
        assertEquals(0xffc03030, saved.getRGB(50, 50));

        // A name that cannot be written, here a folder, is reported in an error dialog.
        Files.delete(dir.resolve("name.png"));
        // Making name.png a folder means the save must fail; the error dialog is then found by its
        // DialogPane root and hidden.
        Files.createDirectories(dir.resolve("name.png").resolve("inner"));
        answerSaveDialog("Return");
        fx(() -> Window.getWindows().stream().filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .findFirst().orElseThrow().hide());
    }

    @Test
    void cancelledSaveWritesNothing() throws Exception {
        capture("background:#c03030", true);
        answerSaveDialog("Escape");
        assertFalse(Files.exists(dir.resolve("name.png")));
    }

    // Loads a page of the given body style by Enter or by the take-photo button, then waits for a
    // new picture in the preview.
    private Image capture(String style, boolean enter) throws Exception {
        // A new temporary file per call gives every load a distinct URI.
        Path page = Files.createTempFile(dir, "page", ".html");
        Files.writeString(page, "<html><body style=\"margin:0;" + style + "\"></body></html>");
        // The old image is read in the same FX task that starts the load, so waitFor sees only the
        // change this load makes.
        Image before = fx(() -> {
            TextField field = (TextField) node("urlOfPhoto");
            field.setText(page.toUri().toString());
            if (enter) {
                field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            } else {
                ((Button) node("takePhotoBttn")).fire();
            }
            return ((ImageView) node("imageView")).getImage();
        });
        waitFor(() -> ((ImageView) node("imageView")).getImage() != before);
        return fx(() -> ((ImageView) node("imageView")).getImage());
    }

    // Presses Save, then answers the GTK dialog at the keyboard with a name and the key.
    private void answerSaveDialog(String key) throws Exception {
        // Firing Save blocks the FX thread until the modal dialog closes, so it cannot go through
        // fx; the future completes only once the handler has returned.
        CompletableFuture<Void> closed = new CompletableFuture<>();
        Platform.runLater(() -> {
            ((Button) node("saveBttn")).fire();
            closed.complete(null);
        });
        xdotool("search", "--sync", "--onlyvisible", "--name", "Save Image", "windowfocus", "--sync", "type", dir + "/name");
        // The key is sent once a second, at most ten times, until the dialog has closed; the final
        // get fails the test if it never did.
        for (int i = 0; i < 10 && !closed.isDone(); i++) {
            xdotool("key", key);
            Thread.sleep(1000);
        }
        closed.get(1, TimeUnit.SECONDS);
    }

    private static void xdotool(String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.command().add(0, "xdotool");
        Process process = builder.inheritIO().start();
        // The process is destroyed even after a timeout, and the assertion needs both a finished
        // run and exit code 0.
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroy();
        assertTrue(ended && process.exitValue() == 0);
    }

    private void scroll(boolean control, double deltaY) {
        // The event sits at (5,5) with only the Control flag varying, and deltaY serves as both
        // delta and total delta.
        node("scrollWindow").fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 5, 5, 5, 5, false, control, false, false,
                false, false, 0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 checks 100 ms apart, about 20 seconds, then one last check that must hold.
        for (int i = 0; i < 200 && !fx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(condition));
    }

    private Node node(String id) {
        return stage.getScene().lookup("#" + id);
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // Anything the task throws, assertion failures included, comes back wrapped in an
        // ExecutionException, so checks made inside fx still fail the test.
        return future.get(30, TimeUnit.SECONDS);
    }

    private static void fx(Runnable task) throws Exception {
        fx(Executors.callable(task));
    }
}
