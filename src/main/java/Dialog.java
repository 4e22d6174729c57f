import javax.microedition.lcdui.Graphics;

/**
 * A box over the game, from the markup <pmg(c:[CMD]LABEL|[CMD]LABEL)>TEXT: TEXT in the box, the
 * first label at the bottom left and the second at the bottom right. The left soft key (-6)
 * chooses the first option and the right soft key (-7) the second.
 */
public final class Dialog {
    private String text;
    private String[] commands = new String[2];
    private String[] labels = new String[2];
    private boolean anyKeyCloses;

    public void show(String markup) {
        show(markup, false);
    }

    /**
     * With anyKeyCloses, a key that chooses no option closes the dialog too.
     */
    public void show(String markup, boolean anyKeyCloses) {
        int end = markup.indexOf(")>");
        text = markup.substring(end + 2);
        // 7 is the length of "<pmg(c:"
        String options = markup.substring(7, end);
        for(int i = 0; i < 2; i++)
        {
            int bar = options.indexOf('|');
            if(bar < 0)
                bar = options.length();
            if(bar == 0)
            {
                commands[i] = null;
                labels[i] = "";
                continue;
            }
            commands[i] = options.substring(1, options.indexOf(']'));
            labels[i] = options.substring(options.indexOf(']') + 1, bar);
            options = options.substring(Math.min(bar + 1, options.length()));
        }
        this.anyKeyCloses = anyKeyCloses;
        GameUtil.pendingDialog = this;
    }

    /**
     * A command that begins with ESC is the program's own: the rest of it, if any, joins the
     * incoming messages. Any other command goes to the server.
     */
    public void onKey(int key) {
        String command = key == -6 ? commands[0] : key == -7 ? commands[1] : null;
        if(command == null)
        {
            if(anyKeyCloses)
                GameUtil.pendingDialog = null;
            return;
        }
        GameUtil.pendingDialog = null;
        if(command.charAt(0) != '\u001b')
            GameUtil.send(command);
        else if(command.length() > 1)
            ((MainCanvas)GameUtil.canvas).inbox.addElement(command.substring(1));
    }

    public void paint(Graphics g) {
        int h = GameUtil.fontHeight;
        g.setClip(0, 0, 208, 208);
        g.setColor(0xffffff);
        g.fillRect(14, 104 - 2 * h, 180, 4 * h);
        g.setColor(0);
        g.drawRect(14, 104 - 2 * h, 179, 4 * h - 1);
        g.drawString(text, 104, 104 - 3 * h / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(labels[0], 18, 104 + 2 * h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(labels[1], 190, 104 + 2 * h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
