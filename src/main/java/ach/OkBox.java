package ach;

import ach.file.ParamKeys;
import ach.file.ParamUtil;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.util.Hashtable;

public class OkBox extends BaseDialog
{
    /**
     * Set in show and paint and cleared in dispose, so it is null once the last box built this way
     * has been disposed.
     */
    public static OkBox currentOkBox;

    private Button okButton = new Button( "  OK  " );
    /**
     * In handleEvent this button empties the serial field before cleanUp, so nothing is written to
     * the settings table.
     */
    private Button clearButton = new Button( " " + Messages.cancelLabel + " " );
    private Button infoButton = new Button( " " + Messages.yourJavaVmLabel + "... " );
    private Button expandButton = new
                 Button( " " + Messages.registerLabel + "... " );
    
    /**
     * The labels and fields are built for every box but only placed on screen by layoutFields.
     */
    private Label numberLabel = new
                 Label(Messages.serialNumberLabel + ":");
    private Label userNameLabel = new Label(Messages.licenseeLabel + ":");
    private Label passwordLabel = new Label(Messages.organizationLabel + ":");
    private TextField userNameField = new TextField(25);
    /**
     * Holds the organization text, which is read from and written back under ORGANIZATION_KEY.
     */
    private TextField passwordField = new TextField(25);
    /**
     * Only parseNumber reads its text as a serial; any text that is not an int counts as 0, which
     * means no serial was entered.
     */
    private TextField numberField = new TextField(8);

    /**
     * Only the textWidth constructor sets this, so it is null in every other box; paint and the
     * Enter handling check for that.
     */
    private TextComponent inputField;
    private SplashCanvas imageView;
    /**
     * Registration table shared with the caller; cleanUp writes into it only when a nonzero serial
     * was typed.
     */
    private Hashtable settings;
    private Runnable onClose;
    private Frame owner;

    /**
     * True when the title contains testSoftwareInfoTitle; while it is set, window close and Enter
     * leave the box open, and the expand button clears it.
     */
    private boolean expandable = false;

    /**
     * Lets paint repaint the picture and re-pack only on its first call.
     */
    private boolean needsRepaint = true;
    /**
     * A plain string comparison of java.version against "1.1": "1.0.2" gives false, "1.8.0" gives
     * true. It chooses an explicit early resize and the two-second auto-dispose of nested message
     * boxes on older VMs.
     */
    private boolean java11OrLater = (System.getProperty("java.version").compareTo("1.1") >= 0);

    /**
     * Static, so one flag is shared by every box; constructors poll it, and cleanUp and the info
     * button clear it.
     */
    private static boolean busy;

    /**
     * Splits lines at each CRLF into centered labels stacked in a one-column grid, with OK below.
     */
    public OkBox(Frame f, String title, String lines)
    {
        super(f, title, true);

        // wait until the previously shown box has been closed
        do
        {
            // Polls every 100 ms; an interrupt is ignored and polling goes on.
            try { Thread.sleep(100); } catch(InterruptedException e) { } 
        }
        while(busy);
        busy = true;

        owner = f;

        int t = 0;
        String line = lines;
        Container linesPane = new Panel();
        linesPane.setLayout(new GridLayout(0, 1));
        // Worked case: "Error\r\nRetry" first adds "Error" and keeps "Retry"; then t is -1, so
        // "Retry" is added and the loop ends. A trailing CRLF leaves an empty rest, which adds no
        // label.
        do
        {
            t = line.indexOf("\r\n");
            if(t >= 0)
            {
                Label l = new Label(line.substring(0, t),  Label.CENTER);
                l.setFont(new Font("Helvetica", Font.PLAIN, 12));
                linesPane.add(l);
                line = line.substring(t+2);
            }
            else
            if((line != null) && !line.equals(""))
            {
                Label l = new Label(line,  Label.CENTER);
                l.setFont(new Font("Helvetica", Font.PLAIN, 12));
                linesPane.add(l);
            }
        }
        while(t >= 0);
        add("Center", linesPane);

        Container buttonPane = new Panel();
        buttonPane.add(okButton);
        add("South", buttonPane);

        resize(320, 120 + insets().top + insets().bottom);
        pack();

        centerOnScreen();

        okButton.requestFocus();
        setResizable(false);
    }

    /**
     * Builds the plain message box, then adds an input field to the same box.
     */
    public OkBox(Frame f, String title, String lines, int textWidth)
    {
        this(f, title, lines);

        // A width up to 160 gives a single-line field of that many columns, a larger one a 5 by 80
        // text area; it is added to component 0, which is the lines panel added first by the
        // delegated constructor.
        if(textWidth <= 160)
            inputField = new TextField(textWidth);
        else
            inputField = new TextArea(5, 80);

        ((Container) getComponent(0)).add(inputField);
        // Resizing is allowed only while pack fits the box around the new field, then locked
        // again.
        setResizable(true);
        pack();
        centerOnScreen();
        setResizable(false);
        inputField.requestFocus();
    }

    public OkBox(Frame f, String title, Image picture, String name, String version, String copyright)
    {
        super(f, title, true);

        do
        {
            try { Thread.sleep(100); } catch(InterruptedException e) { } 
        }
        while(busy);
        busy = true;

        owner = f;
        imageView = new SplashCanvas(picture, name, version);
        add("Center", imageView);

        Container buttonPane = new Panel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        buttonPane.setLayout(gb);
        Label copyrightLabel = new Label(copyright);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.insets = new Insets(2, 4, 4, 4);
        gb.setConstraints(copyrightLabel, gc);
        buttonPane.add(copyrightLabel);
        gc.gridwidth = 1;
        gb.setConstraints(okButton, gc);
        buttonPane.add(okButton);
        gb.setConstraints(infoButton, gc);
        buttonPane.add(infoButton);
        add("South", buttonPane);

        validate();

        if(!java11OrLater)
            resize(320, 130);
        // The picture must be loaded first, since Image.getWidth and getHeight report -1 until its
        // size is known.
        waitForImage(picture);
        pack();
        // The size is at least 120 by 50 for the picture, plus the frame insets and the button row
        // height.
        resize(Math.max(picture.getWidth(this), 120) + insets().left + insets().right,
               Math.max(picture.getHeight(this), 50) + insets().top + insets().bottom
               + buttonPane.minimumSize().height);
        centerOnScreen();
        okButton.requestFocus();
        setResizable(false);
    }

    /**
     * Version and registration box; it is modal only while ParamUtil.hostContainer is null.
     */
    public OkBox(Frame f, String title, String name, String version, Image picture,
                    Hashtable registrationSettings, Runnable onClose)
    {
        super(f, title, (ParamUtil.hostContainer == null));

        do
        {
            try { Thread.sleep(100); } catch(InterruptedException e) { } 
        }
        while(busy);
        busy = true;

        owner = f;
        this.onClose = onClose;
        settings = registrationSettings;
        
        expandable = (title.indexOf(Messages.testSoftwareInfoTitle) >= 0);

        BorderLayout layout = new BorderLayout();
        setLayout(layout);

        Panel textPanel = new Panel();
        textPanel.setLayout(  new BorderLayout() );
        textPanel.setBackground( Color.white );
        Label nameLabel = new Label( name );
        Font oldFont = getFont();
        Font newFont = null;
        if(oldFont != null)
        {
            // The text size is at least 12 and the name is bold one point larger: a size of 10
            // gives 12 plain and 13 bold.
            int size = oldFont.getSize();
            if(size < 12) size = 12;
            nameLabel.setFont(new Font(oldFont.getName(), Font.BOLD, size+1));
            newFont = new Font(oldFont.getName(), Font.PLAIN, size);
        }
        textPanel.add( "North" , nameLabel );
        TextArea versionTextArea;

        // Without a picture the text area takes the freed width, with 13 rows of 72 columns
        // instead of 8 of 64.
        if (picture == null)
            versionTextArea = new TextArea( version, 13, 72 );
        else
            versionTextArea = new TextArea( version, 8, 64 );

        // Compares references, so the separator and powered-by text are added only when name is
        // that very string object.
        if(name == DemoLocal.s_keyHelpTitle)
            versionTextArea.setText(version + "\r\n" + Messages.separatorLine
                                    + "\r\n" + Messages.poweredByText);
       
        if(newFont != null)
        {
            versionTextArea.setFont(newFont);
            numberLabel.setFont(newFont);
            numberField.setFont(newFont);
            userNameLabel.setFont(newFont);
            userNameField.setFont(newFont);
            passwordLabel.setFont(newFont);
            passwordField.setFont(newFont);
            okButton.setFont(newFont);
            expandButton.setFont(newFont);
            clearButton.setFont(newFont);
        }
        versionTextArea.setBackground(new Color(0xff, 0xff, 0xe7));
        versionTextArea.setEditable( false );
        textPanel.add( "Center", versionTextArea );
        add( "West", textPanel );

        if( picture != null )
        {
            imageView = new SplashCanvas(picture, null, null);
            add( "East", imageView );
        }

        Container buttonPane = new Panel();
        // Three button rows: OK only with no settings table, OK plus the expand button in
        // expandable mode, and otherwise the read-only registration fields.
        if( registrationSettings == null )
            buttonPane.add(okButton);
        else
        if( expandable )
        {
            buttonPane.add(okButton);
            buttonPane.add(expandButton);
        }
        else
        {
            layoutFields(buttonPane);
            numberField.setEditable(false);  // keep it from being changed
            // Masks the serial; as this text does not parse, parseNumber gives 0 and cleanUp
            // writes nothing back.
            numberField.setText("****************");
            userNameField.setEditable(false);  // keep it from being changed
            userNameField.setText((String) registrationSettings.get(ParamKeys.LICENSEE_KEY));
            passwordField.setEditable(false);  // keep it from being changed
            passwordField.setText((String) registrationSettings.get(ParamKeys.ORGANIZATION_KEY));
        }
        // Colours the button row and every nested component light gray.
        tintRecursively(buttonPane);
        add( "South", buttonPane );

        validate();

        if(!java11OrLater)
            resize(320, 130);
        
        // After loading, the picture view is sized to the picture so pack can size the box around
        // it.
        if(picture != null)
        {
            waitForImage(picture);
            imageView.resize(picture.getWidth(this), picture.getHeight(this));
        }

        pack();

        centerOnScreen();

        requestFocus();
    }

    /**
     * Centers only on screens of at least 640 by 480; a 320 by 120 box on 1024 by 768 moves to
     * (352, 324).
     */
    void centerOnScreen()
    {
        Dimension desktop = getToolkit().getScreenSize();

        if((desktop.width >= 640) && (desktop.height >= 480))
        {
            move((desktop.width - bounds().width) / 2,
                 (desktop.height - bounds().height) / 2);
        }
    }

    /**
     * Walks the component tree depth first, setting the background on each container and on each
     * child.
     */
    void tintRecursively(Component c)
    {
            c.setBackground(Color.lightGray);

            if(c instanceof Container)
            {
                    Container cc = (Container) c;
                    for(int i = 0; i < cc.countComponents(); ++i)
                            tintRecursively(cc.getComponent(i));
            }
    }

    /**
     * The focus thread is started before super.show, because for a modal box that call does not
     * return until the box is hidden.
     */
    public void show()
    {
        currentOkBox = this;

        // helper thread started alongside the dialog to handle focus
            new FocusDelayThread(this).start();

        super.show();
    }

    public void run()
    {
        show();
    }

    /**
     * Returns 0 for text that is not an int, such as "" or "12a"; cleanUp takes 0 to mean no
     * serial entered.
     */
    int parseNumber()
    {
        int result;
        try
        {
            result = Integer.parseInt(numberField.getText());
        }
        catch(NumberFormatException bad)
        {
            return 0;
        }
        return result;
    }

    /**
     * Only valid on boxes built with the textWidth constructor.
     */
    public String getInput()
    {
        return inputField.getText();
    }

    /**
     * Also called by the expand button on the existing button row, whose layout it replaces. The
     * first row holds licensee label and field, then serial label and field, ending the row; the
     * second holds organization label and field, OK and Cancel.
     */
    void layoutFields(Container c)
    {
        GridBagLayout g = new GridBagLayout();
        c.setLayout(g);

        GridBagConstraints gc = new GridBagConstraints();

        gc.anchor = GridBagConstraints.WEST;
        g.setConstraints(userNameLabel, gc);
        c.add(userNameLabel);
        c.add(userNameField);

        // Only the labels and the serial field get explicit constraints; the serial label has a
        // 12-pixel left and 6-pixel bottom gap.
        gc.insets = new Insets(0, 12, 6, 0);
        g.setConstraints(numberLabel, gc);
        c.add(numberLabel);
        gc.insets = new Insets(0, 0, 0, 0);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        g.setConstraints(numberField, gc);
        c.add(numberField);
        gc.gridwidth = 1;

        c.add(passwordLabel);
        c.add(passwordField);

        c.add(okButton);
        c.add(clearButton);
    }

    /**
     * Blocks until the image has loaded or failed; an interrupt returns early with the image
     * possibly still loading. The id only has to match between addImage and waitForID.
     */
    void waitForImage(Image wi)
    {
        MediaTracker tracker = new MediaTracker(this);
        int id = 5;

        tracker.addImage(wi, id);
        try
        {
            tracker.waitForID(id);
        }
        catch(InterruptedException e)
        {
        }
    }

    /**
     * Painting itself is left out; this keeps the input field focused and re-packs once after the
     * picture is first drawn.
     */
    public void paint(Graphics g)
    {
        currentOkBox = this;

        if(inputField != null && inputField.isEnabled())
            inputField.requestFocus();

        if(imageView != null && needsRepaint)
        {
            imageView.repaint();
            needsRepaint = false;
            pack();
        }
    }

    /**
     * Any error from the superclass dispose is swallowed so currentOkBox is still cleared.
     */
    public void dispose()
    {
        try
        {
            super.dispose();
        }
        catch(Throwable e)
        {
        }
        currentOkBox = null;
    }

    /**
     * Ends the dialog, but a rejected serial or an empty licensee shows a message and returns with
     * this box still open so the entry can be fixed.
     */
    public void cleanUp()
    {
        // Cleared first because the nested message boxes below are built on this same thread and
        // would otherwise wait on busy forever.
        busy = false;
        int s, serial = 0;

        // A serial of 0 skips the checks and writes nothing.
        if((serial = parseNumber()) != 0)
        {
            if(!LicenseCipher.isValidSerial(serial))
            {
                OkBox box = new OkBox(owner, getTitle(), Messages.serialNumberLabel + " " + Messages.invalidLabel);

                box.show();

                // On older VMs the message is removed after two seconds; on newer VMs the modal
                // show has already blocked until it was closed.
                if(!java11OrLater)
                {
                    try
                    {
                        Thread.sleep(2000);
                        box.dispose();
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                return;
            } 

            if(userNameField.getText().length() == 0)
            {
                OkBox box = new OkBox(owner, getTitle(), Messages.licenseeLabel
                                                         + " " + Messages.mustNotBeEmptyMessage);

                box.show();

                if(!java11OrLater)
                {
                    try
                    {
                        Thread.sleep(2000);
                        box.dispose();
                    }
                    catch(InterruptedException e)
                    {
                    }
                } 
                return;
            }

            // Stored only after both checks pass, with the serial boxed as an Integer.
            settings.put(ParamKeys.SERIAL_KEY, new Integer(serial));
            settings.put(ParamKeys.LICENSEE_KEY, userNameField.getText());
            settings.put(ParamKeys.ORGANIZATION_KEY, passwordField.getText());
        }

        try
        {
            dispose();
        }
        catch(NullPointerException e)
        {
        }

        // A WaitFrame owner exists only for this box and is closed along with it.
        if(owner instanceof WaitFrame)
            ((WaitFrame) owner).dispose();

        // Runs last, after the table has been filled and the box disposed.
        if(onClose != null)
            onClose.run();
    }

    /**
     * Each handled event returns true; anything else goes to the superclass handler.
     */
    public boolean handleEvent(Event iEvent)
    {
        if(iEvent.id == Event.WINDOW_DESTROY  &&  iEvent.target instanceof OkBox)
        {
            // In expandable mode closing the window does nothing, so the box stays open.
            if(!expandable)
                cleanUp();
            return true;
        }
        else
        if(iEvent.id == Event.ACTION_EVENT)
        {
            if(iEvent.target == okButton)
            {
                cleanUp();
                return true;
            }
            else
            if(iEvent.target == clearButton)
            {
                // Empties the serial so parseNumber gives 0 and the box closes without storing
                // anything.
                numberField.setText("");
                cleanUp();
                return true;
            }
            else
            if(iEvent.target == expandButton)
            {
                // Swaps OK and expand for the registration fields on the same row; they stay
                // editable, since only the read-only branch of the constructor locks them.
                Container c = expandButton.getParent();
                c.remove(expandButton);
                c.remove(okButton);
                layoutFields(c);
                validate();
                pack();
                userNameField.requestFocus();
                expandable = false; 
                return true;
            }
            else
            if(iEvent.target == infoButton)
            {
                // Cleared so the nested constructor does not wait; this box closes through cleanUp
                // after the info box.
                busy = false;
                OkBox box = new OkBox(owner, "Java Virtual Machine Info",
                                      Messages.javaVmProducerLabel + ": " + System.getProperty("java.vendor")
                                      + "\r\n" + "Version: " + System.getProperty("java.version"));

                box.show();

                if(!java11OrLater)
                {
                    try
                    {
                        Thread.sleep(2000);
                        box.dispose();
                    }
                    catch(InterruptedException e)
                    {
                    }
                }

                cleanUp();
                return true;
            }
            else
                return super.handleEvent(iEvent);
        }
        else
        if(iEvent.id == Event.KEY_PRESS  &&  iEvent.key == 10)  // Enter
        {
            // Enter inside a multi-line area goes to default handling instead of closing the box.
            if(inputField != null && inputField instanceof TextArea)
                return super.handleEvent(iEvent);

            if(!expandable)
                cleanUp();
            return true;
        }
        else
            return super.handleEvent(iEvent); 
    }

    public static void showCurrentOkBox()
    {
        if(currentOkBox != null)
        {
            currentOkBox.toFront();
        }
    }
}
