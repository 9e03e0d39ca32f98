/*
 * Builds the top-level menu as an implicit List, using this form as the command listener for the
 * list and for the help screen. The constructor reads favorites from the record store into
 * StringSplitter.favorites before the list is shown, so screens opened from the menu find them in
 * memory. Choosing an entry dispatches on its text to the station, search, add and settings
 * screens, each created with the list as its previous screen. The help entry instead builds a help
 * form in place.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public final class MainMenuForm extends Form implements CommandListener, ItemCommandListener
    {
     private boolean loaded = false;
     private List menuList;
     private Image commandIcon;
     private Image aboutIcon;
     private Image settingIcon;
    
    /**
     * Attached only to the help form; it returns to the menu list.
     */
    private Command exitCommand = new Command("Exit" , Command.EXIT, 1);
    private Command backCommand  = new Command("Back" , Command.BACK, 1);
    private Command selectCommand = new Command("Select" , Command.ITEM, 1);
    /**
     * Default command of the help screen's ad banner.
     */
    private Command adLinkCommand = new Command("AdLink" , Command.ITEM, 2); 


     public MainMenuForm(int w, int h)
        {
        super("Radio Menu");

         try
            {
          // If one icon fails to load, it and any not yet loaded stay null, and entries using them
          // are shown without images.
          commandIcon = Image.createImage("/command.png");
          aboutIcon = Image.createImage("/about.png");
          settingIcon = Image.createImage("/setting.png");
            }
        catch (Exception ex) {}
            
        // Favorites are loaded before any screen reads StringSplitter.favorites.
        this.loadFavorites(); // to load favorite stations from record store to memory
    
        // IMPLICIT makes a selection fire selectCommand at once, which is set as the select
        // command below.
        menuList = new List("iRadio Menu", Choice.IMPLICIT);

        // These texts are matched exactly in commandAction, so renaming one here needs the same
        // change there.
        menuList.append("FavoriteRadioStation", commandIcon);          
        menuList.append("LoadAllRadioStation", commandIcon);
        menuList.append("SearchRadioStation", commandIcon);
        menuList.append("AddNewRadioStation", commandIcon);
        menuList.append("I-Need-Help!", aboutIcon);
        menuList.append("Setting", settingIcon);
       
        menuList.setSelectCommand(selectCommand);
        menuList.addCommand(exitCommand);
        menuList.setCommandListener(this);
        
        iRadio.display.setCurrent(menuList);  
        }

    private void loadFavorites()
        {
        // Emptied first so that loading does not append to entries already in memory.
        if (StringSplitter.favorites !=null) StringSplitter.favorites.removeAllElements();
    
        try
            {
            // true creates an empty store on first run.
            RecordStore myRecordStore = RecordStore.openRecordStore("MY_FAVORITE", true);

            // saveFavorites in AddStationForm keeps all favorites in one record, so only a store
            // with exactly one record is read; after that method recreates the store, its record
            // has ID 1.
            if (myRecordStore.getNumRecords()==1)
                {
                String rbkup = new String(myRecordStore.getRecord(1));
            
                // E.g. a%abc:8000%/live%128#b%def:80%/%64# gives two entries of four fields each.
                String thesettings[] = StringSplitter.split(rbkup,"#");
                for (int i=0; i<thesettings.length; i++)
                    {
                    String thesubsettings[] = StringSplitter.split(thesettings[i],"%");
                    if (thesubsettings.length == 4) // entries without all four fields are skipped
                        {
                        RadioStation myRadioStation = new RadioStation(thesubsettings[0], thesubsettings[1], thesubsettings[2], thesubsettings[3]);
                        StringSplitter.favorites.addElement(myRadioStation);
                        }
                    }
                }
            
            myRecordStore.closeRecordStore();
            }
        catch (Exception ex)
            {            
            // Errors go to the shared iRadio.log, and favorites keeps whatever was added before
            // the failure.
            String error = "In readFavorite(): " + ex.toString();
            iRadio.log.append(error + "\n");
            }
        }

    // The Help banner's AdLink is handled with the screen commands below.
    public final void commandAction(Command c, Item i)
        {
        // The cast selects the (Command, Displayable) overload: passing i would call this method
        // again, and a bare null would be ambiguous. The item itself is not used.
        commandAction(c, (Displayable) null);
        }

    public final void commandAction(Command c, Displayable s)
        {
         if ( c == backCommand) 
            {
            iRadio.display.setCurrent(menuList);
            }
        else if ( c == adLinkCommand) 
            {
            try
                {
                AdManager.resetTrialCount();
                // The MIDlet ends after the request whatever its outcome, since any exception is
                // swallowed.
                iRadio.midlet.platformRequest(iRadio.adInfo.url);  //open given url
                }
            catch(Exception ex){}
            iRadio.midlet.notifyDestroyed();
            }
         else if ( c == exitCommand)
            {
            // display is cleared before the MIDlet asks to be destroyed.
            iRadio.display =null;
            iRadio.midlet.notifyDestroyed();
            }
         else if ( c == selectCommand)
            {
            // Dispatch uses the entry text rather than its index.
            String selectedStr = menuList.getString(menuList.getSelectedIndex());
            if (selectedStr.equals("FavoriteRadioStation"))
                {
                // Both station entries build a StationScreen with the entry text as first
                // argument; the two branches differ only in that text.
                new StationScreen(selectedStr, menuList);
                }
            else if (selectedStr.equals("LoadAllRadioStation"))
                {
                new StationScreen(selectedStr, menuList);
                }
            else if (selectedStr.equals("SearchRadioStation"))
                {
                new SearchScreen(menuList);
                }
            else if (selectedStr.equals("AddNewRadioStation"))
                {
                new AddStationForm(menuList);
                }
            else if (selectedStr.equals("I-Need-Help!"))
                {
                // Rebuilt on each selection; with this object as listener, its Back and banner
                // commands come back to commandAction.
                Form f = new Form("Help");
		
                // show the ad banner if ad info is available.
		if (iRadio.adInfo != null)
                    {
                    ImageItem adImage = new ImageItem(null,iRadio.adInfo.image,ImageItem.LAYOUT_CENTER,null, Item.HYPERLINK);
                    adImage.setItemCommandListener(this);
                    adImage.setDefaultCommand(adLinkCommand);
                    f.append(adImage); 
                    }

                f.append("iRadio is an easy digital radio station player for your mobile phone.\n");                    
                f.append(new StringItem(null, "Volume Control: " + (char)8593 + " or Key 2 - volume up; " + (char)8595 +" or Key 8 - volume down.\n" ));

                f.append(new StringItem(null, "How it works?\n"));                    
                f.append(new StringItem(null, "1: First click LoadAllRadioStation which will dynamically load all valid radio stations (about 500) from our server.\n"));                    
                f.append(new StringItem(null, "2: Browse or search your favorite radio stations and add those to your local FavoriteRadioStation.\n"));
                f.append(new StringItem(null, "3: You can add and share your new radio station by click AddNewRadioStation if you have one.\n"));
                f.append(new StringItem(null, "4: Just click a radio station, you can enjoy real streaming radio on your mobile phone.\n"));
		f.append(new StringItem(null, "5: iRadio is only support internet digital radio station that create either by Shoutcast or Icecast. It is NOT for your local FM station! Please educate yourself first before you post your iditos comments.\n"));
                f.append(new StringItem(null, "6: If you want to create your own digital radio station, please following the instruction on http://www.iradio-home.example/android.php. Add BBC yourself http://en.wikipedia.org/wiki/List_of_Internet_stations.\n"));
                
                f.append(new StringItem(null, "7. Play radio streaming is expensive if you don't have monthly data package for your mobile phone.\n"));
                
                f.append(new StringItem(null, "8. More questions and comments, please email me at feedback@iradio-home.example\n"));
                f.addCommand(backCommand);
                f.setCommandListener(this);
                iRadio.display.setCurrent(f);
                }
            else if (selectedStr.equals("Setting"))
                {
                new SettingScreen(menuList);
                }
            }       
        }
    }
