import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class GameCanvas extends Canvas implements Runnable, MediaListener
{
    /**
     * Holds the checkServerStatus result (-1, 0, 1 or 2); 100 means no result yet, and both 100
     * and 1 show the starting message.
     */
    public static int xenosagapp = 100;
    public static ScriptInterpreter state_ = null;

    public int counter;
    public boolean running;
    public boolean ready;
    public String statusText;
    public int cursorIndex;

    private void drawStartScreen(Graphics g)
    {
        setColorRgb(g, 0x000000);
        fillRectOffset(g, 0, 0, getWidth(), getHeight());
        setColorRgb(g, 0xFFFFFF);
        if(xenosagapp == 100 || xenosagapp == 1) {
            drawText(g, "起動中", 12, 72, 0);
        }
        else {
            final String[][] text = { 
                { "通信に失敗しました。", "現在通信できない状況にあるか",
                 "通信が許可されていません。",
                 "ご確認下さい。"},
                { "ユーザー登録に誤りがあるか", "登録がされていません。",
                 "ご確認下さい。", ""},
                { "登録情報が確認されました。", "", "", ""},
                { "登録情報が確認されました。", "アプリをバージョンアップをします。",
                 "決定キーを押して下さい。", ""}};
            for (int i = 0; i < 4; i++) {
                // The row is the status plus one, so -1 picks row 0 (connection failed) and 2
                // picks row 3 (update, press select). Any value outside -1..2 other than 100
                // throws ArrayIndexOutOfBoundsException.
                drawText(g, text[xenosagapp + 1][i], 12, 90+(i*15), 0);
            }
        }
    }
    
    private void launchApp()
    {
        IApplication.getCurrentApp().launch(2, null);
    }
    
    private void terminateApp()
    {
        IApplication.getCurrentApp().terminate();
    }

    // Returns 2 if the server answers 'U', 0 if it answers 'N', 1 otherwise, -1 on failure.
    public int checkServerStatus() {
        int status = 1;
        int response = 0;
        try {
            // The third argument asks the connection to throw on timeout, so a stalled request
            // ends up as -1.
            HttpConnection hc = (HttpConnection)Connector.open(CacheLauncherApp.sourceUrl + CacheLauncherApp.statusPath, Connector.READ, true);
            hc.setRequestMethod(HttpConnection.GET);
            hc.connect();
            InputStream is = hc.openInputStream();
            if (is != null) {
                // Only the first byte is checked. An empty body reads -1 and leaves status at 1.
                response = is.read();
                is.close();
            }
            hc.close();
            if (response == 'U') {
                status = 2;
            } else if (response == 'N') {
                status = 0;
            }
        } catch(Exception e) {
            status = -1;
        }
        return status;
    }

    public MediaSound[] sounds;
    public String[][][] textTable;
}
