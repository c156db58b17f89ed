/*
 * An image panel that reports image actions to a server script. Each constructor stores the user
 * id, message id and script name, calls ParseFile to load the language file and run the base Init,
 * and only then passes its image source to ImagePanelInit. downloadImage, printImage and
 * printCurrentView run the base action first and then SendData with log type 1 for a download and
 * 2 for either print. SendData builds a query string, resolves the script path against the file
 * URL set by ParseFile, posts the query as a form body and echoes the reply to the console; any
 * failure is shown in a message box tagged with the step reached.
 */
package ach;

import java.awt.Container;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

public class TCImagePanel extends ImagePanel
    {
    private String mUserID;
    private String mMsgID;
    private URL mFile;
    private URL baseUrl;
    /**
     * When set, SendData puts it before the user fields in the query.
     */
    private String mParam;
    /**
     * Script path, resolved against mFile and followed directly by the query string.
     */
    private String ASPFile;
        
    /**
     * Output stream of the most recent SendData post; it is closed right after writing.
     */
    private DataOutputStream printout;
    
    /**
     * All four constructors follow the same order: store the ids, then ParseFile, then the base
     * initialisation for their kind of image source.
     */
    public TCImagePanel(Container parent,
                        URL context,
                        String fileName,
                        String options,
                        boolean showButtonPanel,
                        String User_ID,
                        String Msg_ID,
                        URL File,
                        String Lng, int LngStart,
                        String ASP)
        {
        mUserID=User_ID;
        mMsgID=Msg_ID;
        ASPFile=ASP;
        ParseFile(File,Lng,LngStart,ASP);
        
        super.ImagePanelInit(parent,context,fileName,options,showButtonPanel);
        }    
    
            
    public TCImagePanel(Container parent,
                        String name, String options,
                        boolean showButtonPanel,
                        String User_ID,
                        String Msg_ID,
                        URL File,
                        String Lng, int LngStart,
                        String ASP)
        {
        mUserID=User_ID;
        mMsgID=Msg_ID;
        ASPFile=ASP;
        ParseFile(File,Lng,LngStart,ASP);
        
        super.ImagePanelInit(parent,name,options,showButtonPanel);
        }            
            
    public TCImagePanel(Container parent,
                    byte[] imgFileBA,
                    String options,
                    boolean showButtonPanel, String User_ID,
                    String Msg_ID,
                    URL File,String Lng, int LngStart,
                    String ASP)
        {
           mUserID=User_ID;
           mMsgID=Msg_ID;
           ASPFile=ASP;
           ParseFile(File,Lng,LngStart,ASP);
           
           super.ImagePanelInit(parent,imgFileBA,options,showButtonPanel);
        }

    public TCImagePanel(Container parent,
                    Image img,
                    String options,
                    boolean showButtonPanel,
                    String User_ID,
                    String Msg_ID,
                    URL File,
                    String Lng, int LngStart,
                    String ASP)
        {
           mUserID=User_ID;
           mMsgID=Msg_ID;
           ASPFile=ASP;
           ParseFile(File,Lng,LngStart,ASP);
        super.ImagePanelInit(parent,img,options,showButtonPanel);
        }        


/**
 * The print result is returned as is, whether or not the report succeeds.
 */
public boolean printImage(boolean asynchronousFlag)
    {
    boolean result=super.printImage(asynchronousFlag);
    
    SendData(2);
    return result; 
    }
/**
 * Worked case: with no extra parameter, user "u1", message "m7" and logtype 2 the query is
 * "UserId=u1&MsgId=m7&LogType=2", appended to the script path and also posted as the body.
 */
private void SendData(int logtype)
    {
        URL mTarget=null;
        // Step marker shown in the error box: 0 before the URL is built, 2 after it, then 21, 22,
        // 3, 31 and 32 as the connection is set up; past 32 it stays 32.
        int errornum=0;
        
        try
            {
                    String query="";
                    if(mParam==null)
                        {
                        query=new String("UserId="+mUserID+"&MsgId="+mMsgID+"&LogType="+logtype);
                        }
                    else
                        {
                        query=new String(""+mParam+"&UserId="+mUserID+"&MsgId="+mMsgID+"&LogType="+logtype);
                        }

                    String fn=mFile.getFile();

                    // If ParseFile failed before setting mFile, mFile.getFile above throws a
                    // NullPointerException, which lands in the last catch with no target URL to
                    // show.
                    mTarget=new URL(mFile,ASPFile+query);
                    errornum=2;
                    URLConnection connection = mTarget.openConnection();

                    errornum=21;
                    System.out.println("Received a : "+connection.getClass().getName());
                    errornum=22;
                    System.out.println("URL: "+connection.getURL());
            
                    errornum=3;
                    connection.setDoOutput(true);
                    errornum=31;
                    connection.setUseCaches(false);
                    errornum=32;
                    connection.setDoInput(true);

                    // Output is enabled and caching disabled before the stream is opened, as
                    // URLConnection requires.
                    connection.setRequestProperty("Content-Type", 
                                  "application/x-www-form-urlencoded");
                                    
                    printout = new DataOutputStream(connection.getOutputStream ());
                    printout.writeBytes (query);
                    printout.flush ();
                    printout.close ();
                
                    // Reading the reply finishes the exchange; each line goes to standard output.
                    DataInputStream input=new DataInputStream(connection.getInputStream());
                    String inLine;

                    while((inLine=input.readLine())!=null)
                    {
                        System.out.println(inLine);
                    }

                    input.close();
            }
            catch(UnknownServiceException use)
            {

                // Caught before IOException because it is a subclass of it; only this case also
                // prints a stack trace.
                if(mTarget!=null)
                showOkBox("SendData Step: "+errornum,use.getClass().getName()+use.getMessage()+"\n"+
                               " Unable to send Userdata to Server! "+"("+mTarget.toString()+")");
                else
                showOkBox("SendData Step: "+errornum,use.getClass().getName()+use.getMessage()+"\n"+
                               " Unable to send Userdata to Server!");

                use.printStackTrace();

            }
            catch(IOException ioexc)
            {
                    if(mTarget!=null)
                       showOkBox("SendData Step: "+errornum,ioexc.getClass().getName()+ioexc.getMessage()+"\n"+
                           " Unable to send Userdata to Server! "+"("+mTarget.toString()+")");
                    else
                        showOkBox("SendData Step: "+errornum,ioexc.getClass().getName()+ioexc.getMessage()+"\n"+
                           " Unable to send Userdata to Server!");

            }
            catch(Exception exc)
            {

                // Catches runtime errors such as a null mFile or a malformed URL; the target is
                // shown only if it was built.
                if(mTarget!=null)
                showOkBox("SendData Step: "+errornum,exc.getClass().getName()+exc.getMessage()+"\n"+
                               " Unable to send Userdata to Server! "+"("+mTarget.toString()+")");
                else
                showOkBox("SendData Step: "+errornum,exc.getClass().getName()+exc.getMessage()+"\n"+
                               " Unable to send Userdata to Server!");

            }
    }
    
    


/**
 * Reports the download after the base download has run.
 */
public void downloadImage()
    {
    super.downloadImage();
    SendData(1); 
    
    }

public boolean printCurrentView(boolean asynchronousFlag)
    {
    boolean result=super.printCurrentView(asynchronousFlag);
    SendData(2);
    return result; 
    }

/**
 * Resolves the language file name against File, keeps File for SendData, builds the language
 * object and runs the base Init.
 */
private void ParseFile(URL File, String Lng, int LngStart,String asp)
    {
    // loads the language file relative to File and initialises the panel
                                try
                                     {
                                            // A malformed URL throws here, before mFile is set.
                                            URL LngFile=new URL(File,Lng);
                                            System.out.println("LngFile = "+LngFile.toString());    
                                                
                                            mFile=File;
                                            dc=new DemoLocal(LngStart,LngFile);
                                            super.Init();
                                        }
                                catch(Exception exc)
                                    {
                                    // A failure is printed and shown but not rethrown, so the
                                    // constructor still goes on to ImagePanelInit.
                                    System.out.println("Exception in ParseFile: "+exc.getMessage());
                                    showOkBox("ParseFile",exc.getMessage());
                                    }
        }                                    

        
}
