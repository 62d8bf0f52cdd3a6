package sts.businesslogic;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSLanguageUtilities;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;

/**
   This class displays on the card reader the applications that are common to both the
   terminal and the card, using the Issuer Code Table Index specified, and lets the
   cardholder choose one of them.

   When sending the Display String to the card reader, the following points are important.

   1. The data length covers the data field: the page number, the timeout, the 8 byte
      LPREF field, the Issuer Code Table Index and the display strings.

   2. The data field holds at most 255 bytes, so the display strings are split over
      several pages when they do not fit on one.
**/
public class advancedCardHolderSelection extends basicCardHolderSelection implements  STSConstants, STSEMVConstants, STSCardHolderSelection{
	
	public static final String version ="STS Advanced Cardholder Selection 2.10 27/08/2009";
	
	private boolean state = false;
	private static final boolean debugMe = false;
	/**
	 * The data length goes out as one byte, so the data field must stay at or below 255 bytes.
	 * ByteArrayOutputStream.write keeps only the low 8 bits of a larger value.
	 */
	private static final int MAX_APDU_DATA_SIZE = 255;
	/**
	 * Set as a side effect of getAIDFromBook and cleared at the start of every page pass, so it
	 * holds only the label chosen on the current page.
	 */
	private String displayAppString = null; // this is used to pass the app name selected back to display to Card Holder
	private final DisplayMessageListenersManager  displayListeners =
		new DisplayMessageListenersManager();

	public String getVersion(){
		return version;
	}

    /**
    * @design This method is from the CardHolderApplicationSelection interface
    *  	  The method is implemented as described in the interface method
    */
	public Object getCardholderConfirmation(Object aid, byte[] languagePreference, int issuerCodeTableIndex, int  timeout){
		// wrap the single AID in a candidate list and reuse the choice logic
		Vector dummyCandidateList = new Vector();
		// A single AID is shown as a one-entry list, so a confirmation goes through the same
		// progress and card reader steps as a choice.
		dummyCandidateList.addElement(aid);
		return getCardholderChoice(dummyCandidateList,languagePreference,issuerCodeTableIndex, timeout);
	}

    /**
    * @design This method is from the CardHolderApplicationSelection interface  
    *  			The method is implemented as described in the interface method
    *
    * The selection progress is told that selection has started; if it returns an AID,
    * that one is used. Otherwise the display strings of the candidates are split into
    * pages, sent to the card reader, and the cardholder's choice is passed back through
    * the selection progress.
    */
	public Object getCardholderChoice(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int  timeout){
		Vector pageStrings = null;
		try {
			// An empty list is only logged and gives null; the selection progress is never told
			// that selection started.
			if (candidateList.size()<1){
				throw new STSBusinessLogicException("Candidat List is empty");
			}
		}catch(STSBusinessLogicException e){
				((STSTerminal)terminal).logging.log(this, 0, 0, e.toString());
				return null;
		}
		
		// Worked out once and used for every label and for how the chosen name is shown.
		boolean issuerCodeTableIndexSupported = isICTISupported(issuerCodeTableIndex);
		
		// A non-null AID from the progress skips the card reader. Its display name is still
		// stored, as on every other way out.
		STSAid aid = (STSAid)((STSTerminal)terminal).cardHolderSelectionProgress.
		cardHolderSelectionStarted(candidateList,languagePreference,issuerCodeTableIndex, timeout);
		if (aid!=null){
			storeDisplayName(getDisplayedApplication(aid,
					issuerCodeTableIndexSupported, issuerCodeTableIndex),
					issuerCodeTableIndex);
			return ((STSTerminal)terminal).cardHolderSelectionProgress.
			cardHolderSelectionComplete(aid, candidateList);
		}
		// build the selection book from the candidate list
		CardHolderSelectionPage[] appSelections = new CardHolderSelectionPage[candidateList.size()];
		for (int counter=0;counter<candidateList.size();counter++){
			appSelections[counter] = new CardHolderSelectionPage((STSAid)candidateList.elementAt(counter));
			String label = getDisplayedApplication(appSelections[counter].getAID(),
					issuerCodeTableIndexSupported, issuerCodeTableIndex);
			appSelections[counter].setApplicationString(new StringBuffer(label.trim()));
		}
		// 14 bytes of the 255 go to the page number (1), timeout (4), language preference (8) and
		// code table index (1), leaving 241 for the page string.
		pageStrings = getPageContents(appSelections, 
			((STSTerminal)terminal).registry.getCardHolderDisplayNextPagePrompt(
				((STSTerminal)terminal).getCardHolderDisplay().getLanguage()), 
				((STSTerminal)terminal).registry.getCardHolderDisplayFirstPagePrompt(
					((STSTerminal)terminal).getCardHolderDisplay().getLanguage()),
						((STSTerminal)terminal).registry.getCardHolderDisplaySelectionsPerPage(), 
						MAX_APDU_DATA_SIZE - 14);
		// Null means a label could not fit on any page. The candidate list is emptied and
		// selection completes with no AID.
		if (pageStrings==null || pageStrings.size()==0){
			candidateList.removeAllElements();
			storeDisplayName(null, issuerCodeTableIndex);
			return (((STSTerminal)terminal).cardHolderSelectionProgress.cardHolderSelectionComplete( null, candidateList));
		}
		// Listeners hear about the candidates before the first command goes to the card reader.
		fireApplicationSelectionDisplayEvent(candidateList);
		/**
			Loop on the pages and issue the command until a selection is returned
				or an error or cancel is obtained
				*/
		int currentPage = 0;
		boolean displayMorePages = false;
		do {
			displayAppString = null;
			byte[]command = null;
			String returnMessage = null;
			displayMorePages = false;
			// set the current display string
			DisplayStringPage currentDisplay = (DisplayStringPage)pageStrings.elementAt(currentPage);
			// The page number sent is the index into pageStrings, so after a wrap the reader is
			// sent page 0 again.
			command = createByteArray(currentPage, timeout, currentDisplay.getDisplayString().toString(), 
					languagePreference, issuerCodeTableIndex, 
					(pageStrings.size()==1)? true : false);

			//*************************************** SENDING COMMAND *********************************************
			if (debugMe) { debugBytes("CardReader(S)", command); }
			byte[]response=((STSTerminal)terminal).getSmartCardReader().exchangeAPDU(command, timeout);
			if (debugMe) { debugBytes("CardReader(R)", response); }
			//*****************************************************************************************************
			
			if (response == null) {
				returnMessage = "CardHolderSelection Error - No Response from Card Reader Display";
			}
			// Each check runs only while no message is set, so a missing or one-byte reply never
			// reaches the byte tests below.
			if (returnMessage == null && response.length <= 1){
				returnMessage = "CardHolderSelection error - Only one byte in response ";
			}
			if (returnMessage == null){
				// check for cancel, timeout or missing card
				if (response[0] == (byte)0xFF && response[1] == (byte)0xFF){
					returnMessage = "CardHolderSelection - User pressed cancel (FFFF)";
				}
				if (response[0] == (byte)0x8E && response[1] == (byte)0x0A){
					returnMessage = "CardHolderSelection - Timeout (8E0A)";
				}
				if (response[0] == (byte)0x8E && response[1] == (byte)0x84){
					returnMessage = "CardHolderSelection - Card not present or inserted properly (8E84)";
				}
				// check for response length
				if (response.length == 3){

					if (response[1] == (byte)0x90 && response[2] == (byte)0x00){
						// check for valid index value
						if (response[0] <= currentDisplay.getIndexLastAIDOnPage()){
							STSAid selectedAID = null;
							// The lookup matches both page and index, because indexes restart at 0
							// on every page.
							selectedAID = getAIDFromBook(appSelections, currentPage, (int)response[0]);

							if (selectedAID != null){
								((STSTerminal)terminal).cardHolderDisplay.displayMessage(70);
								// show the name of the selected application to the cardholder
								if (displayAppString != null & displayAppString.length() > 0) {
									if (issuerCodeTableIndexSupported) {
										((STSTerminal)terminal).cardHolderDisplay.setParameter((int)issuerCodeTableIndex,displayAppString,0);
									}else{
										((STSTerminal)terminal).cardHolderDisplay.setParameter(displayAppString,0);
									}
									((STSTerminal)terminal).cardHolderDisplay.displayMessage(19);
								}
								// The stored name is the label taken from the book by
								// getAIDFromBook, escapes included.
								storeDisplayName(displayAppString, issuerCodeTableIndex);
								return( ((STSTerminal)terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(selectedAID, candidateList));
							}else{
								returnMessage="CardHolderSelection - 9000 OK Returned but can not find AID in book under index"
									.concat(String.valueOf(debugByteToString(response[0])));
							}
						// if the index is 1 more than the maximum index on the page
						// (the next or first page string) then show the next page
						}else if (response[0] == (byte)(currentDisplay.getIndexLastAIDOnPage()+1) &&
								currentDisplay.hasNextPageString()){
							// get the next page to display 
							currentPage++;
							// after the last page go back to the first one
							if (currentPage>=pageStrings.size()){
								// Choosing the prompt on the last page wraps to page 0, which
								// matches the prompt leading back to the first page.
								currentPage = 0;
							}

							// Only a page change keeps the loop going; every other outcome
							// returns.
							displayMorePages = true;
						}else{
							// invalid index number
							returnMessage = ("CardHolderSelection - Invalid index number, no selection at index ".concat(
								new StringBuffer().append(response[0]).append(" on page ").append(currentPage).toString()
							));
						}

					}else{
						returnMessage= ("CardHolderSelection - Invalid data length[".concat(
								new StringBuffer().append(response.length-2).append("] in 9000 response").toString()
					));
					}
				}
			}// end of command return check

			// log the error and end the selection
			if (!displayMorePages){
				// No check matched, so the first two reply bytes are logged as an unknown code.
				if (returnMessage==null){
					returnMessage="CardHolderSelection - Unknown response code ".concat(
						new StringBuffer().append(debugByteToString(response[0])).append(" ").append(debugByteToString(response[1])).toString());
				}
				((STSTerminal)terminal).logging.log(this, 0, 3, returnMessage);
				((STSTerminal)terminal).cardHolderDisplay.displayMessage(71);
				// Cancel, timeout, a missing card and bad replies all end here: the candidate list
				// is emptied and selection completes with no AID.
				candidateList.removeAllElements();
				storeDisplayName(null, issuerCodeTableIndex);
				return(((STSTerminal)terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(null, candidateList));
				
			}

		}while(displayMorePages);
		storeDisplayName(null, issuerCodeTableIndex);
		return null;
	}

	public void setParent(STSTerminal parent){
		// The display listeners are registered with the parent so display events from this
		// selector reach its listeners.
		terminal = (STSEMVTerminal)parent;
		parent.addDisplayMessageSource(this.displayListeners);
	}

	/**
	@throws STSBusinessLogicException if the parent has not been set
	@post state == true
	 */
	public void open() throws STSBusinessLogicException{
		// setParent must come before open.
		if (terminal == null) {
			throw new STSBusinessLogicException("parent has not been set");
		}

		state = true;
	}

	/**
	@post state == false
	 */
	public void close(){
		state = false;
	}

	/**
	@return boolean state
	 */
	public boolean getState(){
		return state;
	}

	/**
	 * Create pages for display on the card reader.
	 * 
	 * Commas in the prompts and application strings are escaped with a '\'.
	 * If all application strings fit on one page they are put there. Otherwise each page
	 * is filled with as many strings as fit, leaving room for the next page prompt, and
	 * the last page ends with the prompt leading back to the first page.
	 * The page and index number of each string are stored in the book.
	 *    
	 * @param selection the book of application selections
	 * @param nextPageString prompt leading to the next page
	 * @param firstPageString prompt leading back to the first page
	 * @param maxSelectionsPerPage maximum number of entries on a page
	 * @param maxStringSize maximum length of a page string
	 * @return the pages, or null if an application string is too big
	 **/
	private Vector getPageContents(CardHolderSelectionPage[] selection, 
			String nextPageString, String firstPageString, 
			int maxSelectionsPerPage, int maxStringSize) {

		int sizeOfPage = 0;
		int appsOnPage = 0;
		int totalAIDDataSize = 0;
		Vector pageContents = new Vector();
		DisplayStringPage pageString = new DisplayStringPage();
		
		// convert strings from input parameters to buffer
		StringBuffer tempNextPageString = new StringBuffer(nextPageString);
		// look for , and insert a \ before them and continue from after the inserted character
		for (int count=0; count < tempNextPageString.length(); count++){
			// The escape goes in front of the comma and count++ steps past the comma it pushed
			// right, so "a,b" becomes "a\,b" and the same comma is not escaped twice.
			if (tempNextPageString.charAt(count)==','){
				tempNextPageString.insert(count, '\\');
				// move one on to avoid re inserting
				count++;
			}
		}
		nextPageString = tempNextPageString.toString();

		// convert strings from input parameters to buffer
		StringBuffer tempFirstPageString = new StringBuffer(firstPageString);
		// look for , and insert a \ before them and continue from after the inserted character
		for (int count=0; count < tempFirstPageString.length(); count++){
			if (tempFirstPageString.charAt(count)==','){
				tempFirstPageString.insert(count, '\\');
				// move one on to avoid re inserting
				count++;
			}
		}
		firstPageString = tempFirstPageString.toString();
		
		// check that no aid selection is of size greater than the maximum string size
		for (int count=0; count<selection.length;count++){
			// ',' separates the entries, so escape it in the application strings
			for (int counter=0; counter < selection[count].getApplicationString().length(); counter++){
				if (selection[count].getApplicationString().charAt(counter)==','){
					// The label is escaped in place in the book, so the stored, measured and later
					// shown forms all carry the backslash.
					selection[count].getApplicationString().insert(counter, '\\');
					// move one on to avoid re inserting
					counter++;
				}
			}

			// The length is checked after escaping, so each escaped comma counts as two
			// characters.
			if (selection[count].getApplicationString().length()>maxStringSize){
				((STSTerminal)terminal).logging.log(this, 0, 0, 
				"Error - Application choice".concat(
						new StringBuffer().append(selection[count].getApplicationString().toString()).append(" exceeds maximum APDU DATA LENGTH").toString()));
				return null;	
			}
			totalAIDDataSize = totalAIDDataSize + selection[count].getApplicationString().length();
		}

		// if either max selections or aid size is more than the range paging is required
		if (selection.length > maxSelectionsPerPage ||
			totalAIDDataSize > maxStringSize){

			// create strings so they will fit on pages
			for (int count=0; count < selection.length; count++){

				// if the size and number of entries are ok append another string
				if (!((appsOnPage >= (maxSelectionsPerPage - 1)) ||
						(selection[count].getApplicationString().length() + sizeOfPage + nextPageString.length()
								+ ((appsOnPage != 0) ? 2 : 1) > maxStringSize))){

					// if it is the first item to be added then do not add separator
					if (appsOnPage!=0){
						// This branch runs only while the page has fewer than
						// maxSelectionsPerPage-1 entries and still has room for the label, its
						// commas and the next page prompt. With 4 per page, a page holds at most 3
						// applications plus the prompt.
						pageString.getDisplayString().append(','); 
					}
					// add next application string on this page
					pageString.getDisplayString().append(selection[count].getApplicationString().toString());
					// save page location and index for (AID) string on the page
					selection[count].setPageNumber(pageContents.size());
					// Indexes count only applications on this page, so the page prompt answers as
					// the last index plus one.
					selection[count].setIndexNumber(appsOnPage);
					appsOnPage ++;
					// store the current number of characters on the page
					sizeOfPage = pageString.getDisplayString().length();
					
					
					// the last page of several ends with the prompt leading back to the first page
					if (count==selection.length-1 && pageContents.size() > 0){
						// The prompt back to the first page is added only when earlier pages
						// exist.
						pageString.getDisplayString().append(',');
						pageString.getDisplayString().append(firstPageString);
						// finish off this page
						pageString.setHasNextPageString(true);
						// Taken with the check in getCardholderChoice, a reply of this value plus
						// one means the page prompt.
						pageString.setIndexLastAIDOnPage(appsOnPage-1);
						pageContents.addElement(pageString);
					}
				}else{

					// check that an application can be added initially
					if (count == 0 || appsOnPage==0){
						((STSTerminal)terminal).logging.log(this, 0, 0, 
						"ERROR - AID String "
						.concat(new StringBuffer().append(selection[count].getApplicationString()).append(" too big to fit in APDU data !").toString())
								);
						// An entry that does not fit on an empty page can fit nowhere. Without
						// this return the retry below would loop forever.
						return null;
					}
					// add next page string after ','
					pageString.getDisplayString().append(','); 
					pageString.getDisplayString().append(nextPageString);
					pageString.setHasNextPageString(true);
					pageString.setIndexLastAIDOnPage(appsOnPage-1);
					// store the intermediate page
					pageContents.addElement(pageString);
					// initialise for the new intermediate page
					pageString = new DisplayStringPage();
					sizeOfPage = 0;
					// Together with count = count - 1, the loop's count++ retries the same entry
					// on the fresh page.
					appsOnPage = 0;
					// retry the current selection on the new page
					count = count - 1;
				}
			}// loop on selectionstrings
		}else{ // we can fit all on one page
			// One page needs no prompt, so every entry gets page 0 and its position as index.
			for (int count=0; count < selection.length; count++){
				if (appsOnPage!=0){
					pageString.getDisplayString().append(','); 
				}
				// add next application string
				pageString.getDisplayString().append(selection[count].getApplicationString().toString());
				// save page location and index for (AID) string on the page
				selection[count].setPageNumber(0);
				selection[count].setIndexNumber(appsOnPage);
				appsOnPage ++;
			}

			// finish off this page
			pageString.setHasNextPageString(false);
			pageString.setIndexLastAIDOnPage(appsOnPage - 1);
			pageContents.addElement(pageString);
		}

		return pageContents;
	}

	/**
	 * This returns the AID from the book and stores the display string associated with that AID
	 * @param pages CardHolderSelectionPage[]
	 * @param pageNumber int
	 * @param indexNumber int
	 * @return the AID, or null if none is stored under the page and index
	 **/

	private STSAid getAIDFromBook(CardHolderSelectionPage[] pages, 
			int pageNumber, int indexNumber){
		// A null book gives null, as an index with no match does.
		if (pages == null){
			return null;
		}
		for (int count=0; count<pages.length; count++){
			if (pages[count].getPageNumber() == pageNumber &&
				pages[count].getIndexNumber() == indexNumber){
					// get the application string without surrounding spaces
					displayAppString = pages[count].getApplicationString().toString().trim();
					return pages[count].getAID();
			}
		}

		// no AID stored under the page and index entries
		return null;
	}


	/**
	 * Display the Book for the advanced selector (debug method) 
	 * 
	 * @param pages CardHolderSelectionPage[]
	 **/
	private void displayBook(CardHolderSelectionPage[] pages){
		// Debug output only; it goes to standard output.
		if (pages != null && pages.length != 0){
			for (int count=0; count<pages.length; count++){
				System.out.println("Page:["
					.concat(String.valueOf(pages[count].getPageNumber())).concat("] ")
					.concat("Index:[").concat(String.valueOf(pages[count].getIndexNumber())).concat("] ")
					.concat("String:[").concat(pages[count].getApplicationString().toString()).concat("]")
				);
			}
		}else{
			System.out.println("Book is empty!");
		}
	}

	/**
	 * Display the display strings for each pages for the advanced selector (debug method) 
	 * 
	 * @param displayPages Vector
	 **/
	private void displayDisplayStringPages(Vector displayPages){
		if (displayPages != null && displayPages.size() != 0){
			for (int count=0; count<displayPages.size(); count++){
				System.out.println(
					"Page:["
					.concat(String.valueOf(count)).concat("] Index of last AID on page [")
					.concat(String.valueOf(((DisplayStringPage)
							displayPages.elementAt(count)).getIndexLastAIDOnPage()))
							.concat("] Has next page:[")
							.concat(((DisplayStringPage)displayPages.elementAt(count)).hasNextPageString()?"yes":"no").concat("]")
							.concat(" String:[")
							.concat(((DisplayStringPage)displayPages.elementAt(count)).getDisplayString().toString()).concat("]")

				);
			}
		}else{
			System.out.println("Display String pages are empty!");
		}
	}

	/**
	 * Show the incoming input parameter in characters and hex
	 * @param message String to display above the bytes
	 * @param bytes String of bytes to display in character and hex forms
	 */   
	private void debugBytes(String message, byte[]bytes){
		if (bytes==null)
			System.out.println(String.valueOf(message).concat("- bytes is NULL"));
		else{
			System.out.print(String.valueOf(message).concat(
					" bytes (").concat(String.valueOf(bytes.length)).concat(") :")
			);
			for (int counter = 0; counter < bytes.length; counter++){
				int iByte = 0;
				// Java bytes are signed. Adding 0x100 maps -128..-1 to 128..255, so (byte)0x90,
				// which is -112, prints as 0x90.
				if ((bytes[counter] & 0x80) == 0x80){
					iByte = bytes[counter];
					iByte = 0x100 + iByte;
				}else{
					iByte = bytes[counter];
				}
				// Bytes outside printable ASCII are shown in hex with empty brackets.
				if (iByte<0x20 || iByte>0x7f){
					System.out.print("0x".concat(Integer.toHexString(iByte)).concat("[] "));
				}else{
					System.out.print("0x".concat(
							new StringBuffer().append(Integer.toHexString(iByte)).append("[").append((char)iByte).append("] ").toString()
						)
					);
				}
			}
			System.out.println();
		}
	}

	/**
	 * Short method to convert byte to string "0xXX", used for displaying the 
     * result codes of the card reader
	 * @param b byte to convert to string
	 * @return String displayable String containing the byte
	 */
	private String debugByteToString(byte b){
		int iByte = 0;
		// Same sign fix as debugBytes: (byte)0x8E, which is -114, becomes 142 and prints as 0x8e.
		if ((b & 0x80) == 0x80){
			iByte = b;
			iByte = 0x100 + iByte;
		}else{
			iByte = b;
		}
		return (new String("0x".concat(String.valueOf(Integer.toHexString(iByte)))));
	}


	/**	 
	 * Create the command byte[] for the card reader display
	 *  
	 * @param pageNumber int  page of the string required
	 * @param timeout int time to allow operation to complete
	 * @param displayString String string to include in the operation
	 * @param languagePreference byte[] the language preference, padded with zeros to 8 bytes
	 * @param issuerCodeTableIndex Index of the code table for international display
	 * @param isOnePage boolean true if all selections fit on a single page
	 * @return Byte stream containing the formatted command
	 **/
	private byte[] createByteArray(int pageNumber, int timeout, 
			String displayString, byte[]languagePreference, int issuerCodeTableIndex, boolean isOnePage){

		// Layout: four header bytes, one length byte, then page, timeout, language preference,
		// code table index, string bytes and a trailing zero.
		ByteArrayOutputStream buffer=new ByteArrayOutputStream();

		// write the command header onto front of byte buffer
		buffer.write(0xff);
		buffer.write(0x0d); 
		buffer.write(0);
		// P2 tells whether there is more than one page
		buffer.write((isOnePage)? 0 : 1);
		
		// convert the generated string and work out the length in bytes
		byte[] displayStringBytes = STSLanguageUtilities.getBytes(displayString, issuerCodeTableIndex);

		// The length covers 14 fixed bytes plus the string bytes, not the trailing zero. A 20-byte
		// string gives 34.
		buffer.write(14 + displayStringBytes.length);
		// page number
		buffer.write(pageNumber & 0xFF);
		// send timeout
		buffer.write((byte)(timeout>>24) & (byte)0xFF);
		// The timeout goes most significant byte first, so 30000 (0x7530) is sent as 00 00 75 30.
		buffer.write((byte)(timeout>>16) & (byte)0xFF);
		buffer.write((byte)(timeout>>8) & (byte)0xFF);
		buffer.write((byte)timeout & (byte)0xFF);


		// add the language preference if it is defined
		int bytesToFill = 8;
		if (languagePreference != null){
			// A 3-byte preference gets 5 zero bytes. One longer than 8 bytes is written in full
			// with no padding, and a null one becomes 8 zero bytes.
			bytesToFill = 8 - languagePreference.length;
			for(int counter=0; counter<languagePreference.length; counter++){
				buffer.write(languagePreference[counter]);
			}
		}
		if (bytesToFill >0){
			// create a zero field
			for (int counter=0; counter<bytesToFill; counter++){
				buffer.write(0);
			}
		}
		// set the table index into the command string
		buffer.write((byte)issuerCodeTableIndex);


		// write the display String into the buffer

		buffer.write(displayStringBytes,0,displayStringBytes.length);
		// terminate with NULL
		buffer.write(0);

		return buffer.toByteArray();
	}


	/**
	 * private class to store a CardHolderSelectionPage information 
	 **/
	private class CardHolderSelectionPage{
		private STSAid aid;
		private StringBuffer applicationString;
		/**
		 * -1 marks an entry not yet placed. Pages start at 0, so an unplaced entry never matches a
		 * lookup.
		 */
		private int pageNumber = -1;
		private int indexNumber = -1;

		CardHolderSelectionPage(STSAid aid){
			this.aid = aid;
		}

		/** this constructor should not be used,
		 error message should assist in fixing the invocation
		*/
		CardHolderSelectionPage(){
			System.out.println("Error - don't use this CardHolderSelectionPage constructor");
		}
		
		protected void setAID(STSAid aid){
			this.aid = aid;
		}

		protected void setApplicationString (StringBuffer applicationString){
			this.applicationString = applicationString;
		}

		protected void setPageNumber(int pageNumber){
			this.pageNumber = pageNumber;
		}
		protected void setIndexNumber(int indexNumber){
			this.indexNumber = indexNumber;
		}
		protected STSAid getAID(){
			return aid;
		}
		protected StringBuffer getApplicationString(){
			return applicationString;
		}
		
		protected int getPageNumber(){
			return pageNumber;
		}
		protected int getIndexNumber(){
			return indexNumber;
		}
	}

	/**
	 * private class to store a page of coded strings as well as index of last AID
	 * on the page and if the page contains a next page string. 
	 **/
	private class DisplayStringPage{
		private StringBuffer displayString;
		/**
		 * Stays -1 until the page is finished by getPageContents.
		 */
		private int indexLastAIDOnPage = -1;
		private boolean hasNextPageString = false;

		DisplayStringPage(){
			displayString = new StringBuffer();
		}
		protected void setDisplayString (StringBuffer displayString){
			this.displayString = displayString;
		}

		protected void setIndexLastAIDOnPage(int index){
			this.indexLastAIDOnPage = index;
		}

		protected void setHasNextPageString(boolean hasNextPage){
			this.hasNextPageString = hasNextPage;
		}

		protected StringBuffer getDisplayString(){
			return displayString;
		}

		protected int getIndexLastAIDOnPage(){
			return indexLastAIDOnPage;
		}

		protected boolean hasNextPageString(){
			return hasNextPageString;
		}
	}
	
	protected DisplayMessageListenersManager getDisplayListenersManager(){
		return displayListeners;
	}	
}
