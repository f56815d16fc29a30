import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoCapture implements CommandListener, Runnable {
    public Player player;

    public VideoControl videoControl = null;

    public byte[] snapshot;

    public TextField nameField;

    public Form form;

    public ChoiceGroup networkChoice;

    public String photoName;

    public int networkIndex;

    public byte state;

    public byte[] payload;

    public final void startCamera() {
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            if (this.videoControl != null) {
                this.form = new Form("拍照");
                Item item;
                (item = ((Item) this.videoControl.initDisplayMode(0, null)))
                        .setLayout(Item.LAYOUT_CENTER);

                this.form.append(item);
                this.form.addCommand(new Command("拍照", Command.OK, 1));
                this.form.addCommand(new Command("返回", Command.BACK, 1));
                this.form.setCommandListener(this);
                MainCanvas.setScreen(this.form);
                this.player.start();
            }

            this.videoControl.setVisible(true);
        } catch (Exception e) {
            if (this.player != null) {
                this.player.close();
            }
            MainCanvas.menuScreen.addDialog("调用照像功能:" + e.toString()
                    + System.getProperty("supports.video.capture"));
            MainCanvas.menuScreen.addPopup("调用照像功能:" + e.toString()
                    + System.getProperty("supports.video.capture"),
                    '9');
            MainCanvas.setScreen(MainCanvas.instance);
            MainCanvas.messages.addElement("<pmg>调用照像功能失败");
        }

        this.state = 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this.form) {
            if ("返回".equals(command.getLabel())) {
                if (this.state == 2) {
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                } else {
                    // leaving the live camera releases it; a closed player stays closed
                    this.player.close();
                    MainCanvas.setScreen(MainCanvas.instance);
                    MainCanvas.state = 0;
                }
            } else if ("拍照".equals(command.getLabel())) {
                try {
                    this.snapshot = this.videoControl
                            .getSnapshot("encoding=png&width=160&height=120");
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                } catch (MediaException e) {
                    MainCanvas.setScreen(MainCanvas.instance);
                    MainCanvas.messages.addElement("<pmg>对不起，拍照失败");
                } finally {
                    // the camera is released whether or not the snapshot worked
                    try {
                        this.player.stop();
                        this.player.deallocate();
                        this.player.close();
                    } catch (MediaException e) {
                    }
                }
            } else if ("确定".equals(command.getLabel())) {
                this.photoName = this.nameField.getString();
                if (this.photoName.length() < 4) {
                    this.showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                } else {
                    this.showNetworkForm("请选择网络连接", 0, false);
                }
            } else if ("发送".equals(command.getLabel())) {
                this.networkIndex = this.networkChoice.getSelectedIndex();
                this.player.close();
                this.buildPayload();
                if (this.payload != null) {
                    MainCanvas.state = 1;
                    (new Thread(this)).start();
                } else {
                    MainCanvas.state = 0;
                    MainCanvas.messages.addElement("<pmg>准备数据出现错误");
                }

                MainCanvas.setScreen(MainCanvas.instance);
            } else if ("放弃".equals(command.getLabel())) {
                MainCanvas.state = 0;
                MainCanvas.setScreen(MainCanvas.instance);
            }
        }

    }

    private void showNameForm(final String label, final String initialName) {
        this.form = new Form("");
        this.nameField = new TextField(label,
                "", 16, TextField.ANY);
        if (initialName != null) {
            this.nameField.setString(initialName);
        }

        this.form.append(this.nameField);
        this.form.addCommand(new Command("确定", Command.OK, 1));
        this.form.addCommand(new Command("返回", Command.BACK, 1));
        this.form.setCommandListener(this);
        MainCanvas.setScreen(this.form);
        this.state = 1;
    }

    private void showNetworkForm(final String label, final int selectedIndex,
            boolean retry) {
        this.form = new Form("");
        String[] networks = new String[]{"网络A", "网络B"};
        this.networkChoice = new ChoiceGroup(label,
                ChoiceGroup.EXCLUSIVE, networks, null);
        this.networkChoice.setSelectedIndex(0, selectedIndex == 0);
        this.networkChoice.setSelectedIndex(1, selectedIndex == 1);
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", Command.OK, 1));
        if (retry) {
            this.form.addCommand(new Command("放弃", Command.BACK, 1));
        } else {
            this.form.addCommand(new Command("返回", Command.BACK, 1));
        }

        this.form.setCommandListener(this);
        MainCanvas.setScreen(this.form);
        this.state = 2;
    }

    public final void run() {
        HttpConnection connection = null;
        String url = MainCanvas.getCacheValue("photo");

        int slashIndex;
        String host;
        if ((slashIndex = url.indexOf("/", 8)) > 0) {
            host = url.substring(7, slashIndex);
        } else {
            host = url.substring(7);
        }

        String path = slashIndex > 0 ? url.substring(slashIndex) : "/";
        String proxyUrl = "http://10.0.0.172:80" + path;
        OutputStream output = null;
        MainCanvas.state = 1;

        try {
            try {
                if (this.networkIndex == 0) {
                    // first network goes through the gateway proxy
                    (connection = ((HttpConnection) Connector
                            .open(proxyUrl, Connector.READ_WRITE, true))).setRequestProperty(
                            "X-Online-Host", host);
                } else {
                    connection = ((HttpConnection) Connector.open(
                            url, Connector.READ_WRITE, true));
                }

                setHttpHeaders(connection);
                connection.setRequestProperty("Content-Length", ""
                        + this.payload.length);
                output = connection.openOutputStream();
                output.write(this.payload);
                output.close();
                int responseCode;
                if ((responseCode = connection.getResponseCode()) >= 200
                        && responseCode < 300) {
                    MainCanvas.setScreen(MainCanvas.instance);
                    MainCanvas.state = 0;
                    MainCanvas.messages.addElement("<pmg>照片发送成功");
                } else {
                    this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
                }

                return;
            } catch (Exception e) {
                e.printStackTrace();
                this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
                return;
            }
        } finally {
            MainCanvas.state = 0;

            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }

        }
    }

    private static void setHttpHeaders(HttpConnection connection)
            throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type",
                "application/octet-stream");
        connection.setRequestProperty("accept", "text/plain");
    }

    private void buildPayload() {
        String user = MainCanvas.getCacheValue("usr");
        String password = MainCanvas.getCacheValue("pwd");
        if (user == null || password == null) {
            this.payload = null;
            return;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            buffer.write(user.getBytes("UTF-8"));
            buffer.write(29);
            buffer.write(password.getBytes("UTF-8"));
            buffer.write(26);
            buffer.write(this.photoName.getBytes("UTF-8"));
            buffer.write(0);
            buffer.write(this.snapshot.length & 255);
            buffer.write(this.snapshot.length >> 8 & 255);
            buffer.write(this.snapshot);
            this.payload = buffer.toByteArray();
            MainCanvas.xorBytes(this.payload);
        } catch (Exception e) {
            this.payload = null;
        }

    }
}
