/*
 * Starts the JavaFX application: loads the window layout from FXML with a Controller set before
 * load(), so its @FXML fields are injected and its initialize method runs, then applies the
 * stylesheet, title, icon and an 800 by 600 minimum size before showing the stage.
 */
package com.ellaro.webcapimgfx;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class WebCapImgFX extends Application
{
    @Override
    public void start(Stage stage) throws Exception
    {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("resources/Window.fxml"));
        loader.setController(new Controller());
        loader.load();
        Scene scene = new Scene(loader.getRoot());
        scene.getStylesheets().add("/com/ellaro/webcapimgfx/resources/stylesheet.css");

        stage.setScene(scene);
        stage.setTitle("WebCapImgFX");
        stage.setMinWidth(800);
        stage.setMinHeight(600);
        stage.getIcons().add(new Image(WebCapImgFX.class.getResourceAsStream("resources/WebCapImgFX.png")));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
