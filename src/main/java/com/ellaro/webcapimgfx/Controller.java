/*
 * Loads web pages into a WebView, snapshots the rendered page into a zoomable preview and writes
 * that snapshot to a PNG file. Pressing Enter or the capture button calls startRun, which loads
 * the typed URL and keeps one load-state listener; on success it resizes the web view with
 * manageWebView, snapshots it, stores the result in the shared image field and enables the save
 * button. save later reads that same field. The zoom buttons and Ctrl plus mouse wheel scale
 * zoomProperty, whose listener resizes the preview. initialize must run before any capture because
 * it sets webEngine.
 */
package com.ellaro.webcapimgfx;

import java.io.File;
import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class Controller
{
    /**
     * The FXML loader overwrites this instance with the view declared in the layout.
     */
    @FXML private WebView webView = new WebView();
    @FXML private ScrollPane scrollWindow;
    @FXML private ImageView imageView;
    @FXML private TextField urlOfPhoto;
    @FXML private Button saveBttn;

    /**
     * Base zoom unit; the preview's fit box is four by three times it, so 200 gives 800 by 600.
     */
    private final DoubleProperty zoomProperty = new SimpleDoubleProperty(200);
    private FileChooser fileChooser = new FileChooser();
    private Stage fileChooserStage = new Stage();

    /**
     * Latest snapshot, written by the snapshot callback and read by save; null until the first
     * capture succeeds.
     */
    private WritableImage image;
    private WebEngine webEngine;
    /**
     * Kept so the next startRun can detach it before adding a new one.
     */
    private ChangeListener<Worker.State> loadListener;

    @FXML
    void initialize()
    {
        assert webView != null : "fx:id=\"webView\" was not injected: check your FXML file 'Window.fxml'.";
        assert scrollWindow != null : "fx:id=\"scrollWindow\" was not injected: check your FXML file 'Window.fxml'.";
        assert imageView != null : "fx:id=\"imageView\" was not injected: check your FXML file 'Window.fxml'.";
        assert urlOfPhoto != null : "fx:id=\"urlOfPhoto\" was not injected: check your FXML file 'Window.fxml'.";

        zoomProperty.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable arg)
            {
                // After one plus(), 220 gives a fit box of 880 by 660, keeping the 4:3 shape.
                imageView.setFitWidth(zoomProperty.get() * 4);
                imageView.setFitHeight(zoomProperty.get() * 3);
            }
        });

        // Ctrl + mouse wheel zooms the preview image
        scrollWindow.addEventFilter(ScrollEvent.SCROLL, new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                // Only Ctrl-wheel zooms; a zero deltaY does nothing, and the event is not
                // consumed.
                if (event.isControlDown()) {
                    if (event.getDeltaY() > 0) {
                        plus();
                    } else if (event.getDeltaY() < 0) {
                        minus();
                    }
                }
            }
        });

        fileChooser.setTitle("Save Image");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNG", "*.png"));
        webEngine = webView.getEngine();
        // Loads a start page, then sizes the view at once with manageWebView.
        webEngine.load("https://www.google.com/");
        manageWebView();
    }

    @FXML
    void zoomIn(MouseEvent event) {
        plus();
    }

    @FXML
    void zoomOut(MouseEvent event) {
        minus();
    }

    @FXML
    void setScrllFocus(MouseEvent event) {
        scrollWindow.requestFocus();
    }

    @FXML
    void takeWebsitePhoto(ActionEvent event) throws Exception {
        startRun();
    }

    @FXML
    void clearData(ActionEvent event) {
        urlOfPhoto.setText("");
        imageView.setImage(new Image("file://"));
        // Save becomes available again only when the next snapshot succeeds.
        saveBttn.setDisable(true);
    }

    @FXML
    void onEnter(KeyEvent event) throws Exception {
        if(event.getCode() == KeyCode.ENTER) {
            startRun();
        }
    }

    @FXML
    void save(ActionEvent event) {
        try {
            File chosen = fileChooser.showSaveDialog(fileChooserStage);
            // A cancelled dialog returns null, so nothing is written and no alert is shown.
            if (chosen == null) {
                return;
            }
            String filePath = chosen.toString();

            // The extension is appended only when missing, so "shot" becomes "shot.png" and
            // "shot.png" is kept.
            if( !filePath.contains(".png")) {
                filePath = filePath + ".png";
            }
            // SwingFXUtils turns the JavaFX image into a BufferedImage so ImageIO can encode it as
            // PNG.
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", new File(filePath));

        } catch (IOException e) {
            new Alert(Alert.AlertType.ERROR, "The image could not be saved: " + e.getMessage()).show();
        }
    }

    private void startRun() throws Exception {
        // The field text is loaded exactly as typed, with no scheme added.
        webEngine.load(urlOfPhoto.getText());

        // The previous run's listener goes, so each load takes a single snapshot.
        if (loadListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(loadListener);
        }
        loadListener = (observable, oldState, newState) -> {
            // Sizing runs before the snapshot so the image is taken at the page's size, at the
            // next pulse, once the web view has rendered the page.
            if (newState == Worker.State.SUCCEEDED) {
                manageWebView();
                // The callback gets the rendered image on the FX thread and must return null
                // because its result type is Void.
                webView.snapshot(result -> {
                    image = result.getImage();
                    imageView.setImage(image);
                    saveBttn.setDisable(false);
                    return null;
                }, new SnapshotParameters(), null);
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(loadListener);
    }

    // Sizes the web view to the page, falling back to defaults for implausible values
    private void manageWebView() {
        // The script results come back as objects, so they are turned into strings and parsed as
        // doubles.
        Double width = Double.parseDouble(webView.getEngine().executeScript("document.documentElement.scrollWidth").toString());
        Double heigth = Double.parseDouble(webView.getEngine().executeScript("document.documentElement.scrollHeight").toString());

        // A page 1500 wide or 50 wide both become 1080; a height of 3000 becomes 1920, not 2048.
        if(width < 100 || width > 1080)
            width = 1080.0;

        if(heigth < 100 || heigth > 2048)
            heigth = 1920.0;

        // Setting the minimum size makes the web view at least the page's size inside its scroll
        // pane, so the snapshot covers that area.
        webView.setMinSize(width, heigth);
    }

    private void plus() {
        // Zoom steps are multiplicative by 1.1, so plus followed by minus returns to the same
        // value up to rounding.
        zoomProperty.set(zoomProperty.get() * 1.1);
    }

    private void minus() {
        zoomProperty.set(zoomProperty.get() / 1.1);
    }
}
