/*
 * Runs several game pages picked by the static screenState: an item purchase page that sends order
 * SMS messages, a score-upload page where the player types a number on the keypad, a ranking menu,
 * a rules page and a link prompt page. render is called once per frame. It draws the current page,
 * then acts on Device.keyCode and on Flags.state, which the SMS and URL code in Flags sets (the
 * drawn texts show 1 as sending, 2 as success, 3 as failure and 4 as no SMS support). loadData
 * must run before the purchase or rules page is drawn, because it fills the item and text tables.
 * enter and setPrompt reset per-visit state before they switch pages. The typed number is packed
 * as one decimal digit per four bits and is kept in thirteen record slots.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PointsUploadScreen
{
		private GameScreen gameScreen;
        
        public boolean active = true;
        
        /**
         * Digits typed on the upload page, four bits each, so Long.toString(inputCode, 16) prints
         * them as typed; storedCode is the last submitted or restored value.
         */
        long inputCode;
		long storedCode;
        /**
         * Has several uses: the first visible rule line on the rules page, the cursor blink
         * counter on the input page, and the frame count on the upload success page.
         */
        public int scrollIndex = 0;
        
        /**
         * Vertical offset of the scrolling item text on the purchase page; enter resets it to 149,
         * the height of the clip area.
         */
        private int textScroll;
        
        private short[] itemPrices;	//价格
        private byte[] itemCounts;	//每份命令条数
        private byte[] itemCodes;
        
		private StringUtil textTable; //文本
		private StringUtil ruleTable;
        /**
         * Static so the static incrementCount can read it; submitCode sets it to -1 so that later
         * counting skips the item tables.
         */
        private static int currentItem;
        private int sendTicks; //发送的时候显示用的
        /**
         * Read from a record in enter; used modulo the list length to pick one entry from a list
         * of channels separated by semicolons.
         */
        private static int randomSeed;
        
        /**
         * Page code that render switches on; 0 matches no case, so nothing is drawn here.
         */
        static int screenState = 0;
        
        //发送最近扣款信息
        private boolean sending;
        
        private DeviceInfo sender;
                          
        private String leftLabel = "购买";
        private String rightLabel = "取消";
        
        /**
         * A low byte of 0xEE marks a custom prompt set by setPrompt; a value of 256 or more makes
         * the link page save a flag before opening the URL and quit the app on the right key.
         */
        public int menuFlags;
        
		private String url;
		private String message;
		private String okLabel;
        
        public String uploadNotice = "免费上传(不含通信费)QQ游戏积分,挑战QQ手游PK台,前50名有机会赢取丰厚礼品,更可PK榜主,赢取N73、PSP等大奖!";
        
        public byte[] noticeBytes;
        private String hintText = "过关后可查看QQ游戏积分，并免费上传(不含通信费)最高积分！";
        
        private String arenaUrl = "http://g.portal.example/g/s?aid=g_arenaIndex&cid=gamefile";
        
        private String forwardUrl = "http://portal.example/forward.jsp?from=kjavagame&bid=4";
		private String confirmMessage = "你确定要访问|QQ游戏中心|并且退出游戏吗?";
        
        public PointsUploadScreen(GameScreen gameScreen)
		{
			this.gameScreen = gameScreen;
			init();
        }
                
        private void init()
        {
        	sender = new DeviceInfo(Gamelet.instance);
        	noticeBytes = StringUtil.breakLines(uploadNotice, 124, 6);
        	        	
        	storedCode = 0;
			//首次运行时记下时间戳
        	if (Device.readRecord(1364, 0) == 0)
        	{
        		long now = System.currentTimeMillis();
        		Device.writeRecord((int)((now / 100L) & 0x7fffffff),
        				1364, 0);	
        	}
        	
        	// Rebuilds the code from 13 slots of four bits each, with slot i shifted left by 4*i,
        	// so slot 0 holds the last typed digit.
        	for (int i=0; i<13; i++)
        	{
        		storedCode |= (long) Device.readRecord(1425, i) << (i << 2);
        	}
        	
        	inputCode = storedCode;
        }
                
        public final boolean render(Graphics g)
        {
        	int lineLength;
        	int textLength;
        	int offset;
            
            String itemText;
            int count;
            
            switch(screenState)
            {

            case 30465:
            	/*---------------小游戏积分显示页面---------------*/
            	
                gameScreen.paintScores(g);                
                break;
                
            case 30469:
                gameScreen.paintStages(g);
                break;
                
            case 17413:
                drawLinkScreen(g);
                break;
                
            // Purchase confirmation page: it shows the item text, the send status and the buy and
            // cancel labels.
            case 17409:
            	/*---------------确认框页面---------------*/
                
                Device.prepareScreen(0);
                g.setColor(0x444547);
                g.fillRect(0, 191, 176, 17);
                g.setColor(0x18191b);
                g.fillRect(0, 199, 176, 8);                

                itemText = textTable.getLine(currentItem);
                textLength = itemText.length();
                
                boolean cycle;
                
                // Text wraps at 10 characters per 14-pixel line. When the estimated height fits
                // the 149-pixel area it is drawn still from y 7; otherwise it scrolls. Example:
                // 120 characters gives (12 + 1) * 14 = 182, which is at least 149, so it scrolls.
                if ((textLength / 10 + 1) * 14 < 149)
                {
                	offset = 7;
                    cycle = false;
                }
                else
                {
                	offset = 7 + this.textScroll;
                    cycle = true;
                }
                
                g.setClip(0, 7, 176, 149);                
                g.setColor(0xf2f2f2);
                
                int cutoff = 0;
                
                while (cutoff < textLength)
                {
                	lineLength = Math.min(10, textLength - cutoff);
                    // Anchor 17 is HCENTER | TOP in MIDP Graphics, so each 10-character slice is
                    // centered on x 88.
                    g.drawSubstring(itemText, cutoff, lineLength, 88, offset, 17);
                    cutoff += 10;
                    offset += 14;
                }
                
                //滚动一行订购信息
                g.setClip(0, 0, 176, 208);
                // Moves up one pixel per frame. Once offset, the y just past the last line, falls
                // below -7, all the text has left the top, and 149 brings it back in from the
                // bottom of the clip.
                if (cycle)
                {
                    this.textScroll--;
                    if (offset < -7)
                    {
                        this.textScroll = 149;
                    }                    
                }
                                
                g.setColor(0x8db3e2);
                
                if (Flags.state == 1)
			    {
			    	sendTicks++;
			    	// Blinks the text: it is drawn in 10 of every 16 frames.
			    	if ((sendTicks & 15) < 10)
			    	{
						g.drawString("发送中...", 88, 177, 17);
			    	}
			    }               
                
                switch(Flags.state)
                {
                case 0:                	
                	if (sending)
                		sendUpload();
					else
					{
						g.setColor(0x00F050);
						count = itemCounts[currentItem];
						
						if (itemCounts[currentItem] > 1)
						{
							//有用累加次数
							int remainCount = count - 
								(Device.readRecord(1201, currentItem) % count);
							if (remainCount != itemCounts[currentItem])
							{
								g.drawString("还剩 " + remainCount + " 条", 88, 163, 17);								
							}							
						}						
						GameScreen.drawLeftLabel(this.leftLabel, 0xEEEFF1);
						GameScreen.drawRightLabel(this.rightLabel, 0xEEEFF1);
					}
                	
                    break;
                    
                // Success is reported once. Switching to 5 first means onChoice runs only on this
                // frame, and the fall-through draws the success text on the same frame.
                case 2:
                	Flags.state = 5;
                	gameScreen.onChoice(currentItem);                	
                	// 继续显示发送成功
                case 5:                		
                	//显示订购信息发送成功
                	g.setColor(0x00F050);
                	g.drawString("订购信息发送成功", 88, 177, 17);                		
                	GameScreen.drawLeftLabel("确定", 0xEEEFF1);      
                	
                	break;
                	
                case 3:
                case 4:                    	               
                	g.setColor(0x00F050);
                	count = itemCounts[currentItem];
					
					if (itemCounts[currentItem] > 1)
					{
						//有用累加次数
						int remainCount = count - 
							(Device.readRecord(1201, currentItem) % count);
						if (remainCount != itemCounts[currentItem])
						{
							g.drawString("还剩 " + remainCount + " 条", 88, 163, 17);								
						}							
					}					
					
					
                    g.setColor(0xF00000);
                    
                    if (Flags.state == 3)
                    {
                    	g.drawString("订购信息发送失败", 88, 177, 17);                    		
                    }
                    else
                    {
                    	g.drawString("设备不支持发短信", 88, 177, 17);                    		
                    }

                    GameScreen.drawLeftLabel("确定", 0xEEEFF1);
                    
                    break;                        
               }
                
               // Key handling for the purchase page: -6 acts on the left label and -7 on the right
               // label drawn above, and the outcome depends on the send state.
               switch(Device.keyCode)
               {
               case -6:
            	   
            	   switch(Flags.state)
            	   {
                    case 0:
                    
                        if (!sending)
                        {
                       		sendUpload();
                    	}                               	
                       	break;                            
                           
                    case 3:  
                    case 4:
                    	   
                    	// After a failure, either key counts a decline and closes the page.
                    	// Declining from case 0 does the same.
                    	GameScreen.declineChoice(currentItem); 
                        break;                            
                        
                    // After success, the confirm key only closes the page.
                    case 5:
						screenState = 0;
                        break;
            	   }                    	
                 
                   break;   
                    
                    
               case -7:
            	   
            	   switch(Flags.state)
            	   {
            	   
                    case 0:
                    case 3: 
                    case 4:
                   		GameScreen.declineChoice(currentItem);
                        
                	break;
                	
                    case 5:
						screenState = 0;
                    	break;
            	   }                    	
                   break;                  
                   
               default:
            	   break;

            }
            
                break;
                
            case 30466:	
            	//上传框页面
                drawInputScreen(g);
                break;
                
            // Ranking menu page. The rules and score pages open only while active is true; both
            // upload confirm and cancel set it to false.
            case 30467:
            	//主菜单
                drawHeader(g, "QQ手游PK台", active);
                
                g.setColor(0xf2f2f2);
                
                g.drawString("点击\"查看排名\"", 88, 19, 17);
                g.drawString("可查看自己的", 88, 33, 17);
                g.drawString("QQ游戏积分排名", 88, 47, 17);
                
                GameScreen.drawLeftLabel("查看排名", 0xEEEFF1);
                GameScreen.drawRightLabel("返回游戏", 0xEEEFF1);

                switch (Flags.state)
                {
                case 0:
                	
                    switch (Device.keyCode)
                    {
                    case -4:
                    case 54:
                    	if (active)
                    	{
                            screenState = 30468;
                            scrollIndex = 0;
                    	}
                        break;
                    case -5:
                    case -6:
                    case 53:
                    	// The confirm and select keys open arenaUrl through Flags.
                    	Flags.openUrl(arenaUrl);
                        break;
                    case -3:
                    case 52:
                    	if (active)
                    	{
                    		screenState = 30465;
                            inputCode = storedCode;
                    	}
                        break;
                    case -7:
                    	screenState = 0;
                        break;
                    default:
                    	break;
                    }
                    break;
                    
                // In this menu, Flags.state 2 quits the application and 3 only closes the page.
                case 2:
                   	Device.quit();
                    break;

                case 3:
                	screenState = 0;
                	break;
                }                                         
                   break;
                   
            case 30468:
         		drawRulesScreen(g);
         		break;
         		
            default:
            	break;
            }
            
            return true;
        }
        
        /**
         * Returns -1 when max is at most the 12 visible lines and no bar is drawn, 1 while lines
         * remain below the view, and 0 at the end. Bar height 2016 / max is 168 * 12 / max.
         * Example: max 24 gives height 84, and scroll 6 gives y offset 42.
         */
        public static int drawScrollbar(Graphics g, int scroll, int max)
        {
            if (max <= 12)
            {
                return -1;
            }
            g.setColor(0x444547);
            g.fillRect(170, 19, 4, 168);
            int height = 2016 / max;
            int y = 168 * scroll / max;
            g.setColor(0xAAAAAA);
            g.fillRect(170, 19 + y, 4, height);

            return ((scroll + 12) < max) ? 1 : 0;
        }
        
        /**
         * Draws the top and bottom bars and the centered title. With showArrows, six one-pixel
         * columns on each side grow from 1 to 11 pixels tall, stepping from white by 0x111111, so
         * they form triangles that point outward.
         */
        public static void drawHeader(Graphics g, String text, boolean showArrows)
        {
            Device.prepareScreen(0);
            
            g.setColor(0x444547);
            g.fillRect(0, 191, 176, 17);
            g.setColor(0x18191b);
            g.fillRect(0, 199, 176, 8);
            g.setColor(0x444547);
            g.fillRect(0, 0, 176, 17);
            g.setColor(0x18191b);
            g.fillRect(0, 8, 176, 8);
            
            if (showArrows)
            {
            	int x;
            	int y;
            	
            	for (int i = 0; i < 6; i++)
                {
            		y = 3 + 5;
            		x = 0xFFFFFF - 0x111111 * i;           		
                    g.setColor(x);                   
                    
                    x = i + 1; 
                    g.drawLine(x, y - i, x, y + i);
                    
                    x = 176 - 2 - i;
                    g.drawLine(x, y - i, x, y + i);
                    
                }
            }
            g.setColor(0xffffff);
            g.drawString(text, 176 >> 1, 1, 17);
        }
        
        /**
         * Saves the code into 13 four-bit record slots, then sends it by SMS. The message holds
         * the code in hex, which reproduces the typed digits, plus a stored flag and the first two
         * and last two characters of a Billing hash of the message.
         */
        private void submitCode(long code)
        {
        	int i;
       	
            storedCode = code;
            for (i=0; i<13; i++)
            {
                long value = code >> (i << 2) & 15;
                Device.writeRecord((int)value, 1425, i);
            }
            Device.saveRecords();

            String resultKey = Integer.toString(0xd9).substring(1);

			String msg = "85 0" + resultKey + " " +
                Long.toString(code, 16) + " " +
                Device.readFlag(1633);
                
            String digest = new Billing().hash(msg);
            msg = msg + " " + digest.substring(0, 2) + digest.substring(digest.length() - 2) + "#Z" + 600;
            
        	// Set to -1 so incrementCount does not count this upload as a purchase.
        	currentItem = -1;
        	
			String[] addresses = DeviceInfo.getUploadChannel();
			String portPrefix = addresses[0];
			String phoneAddress = addresses[1];
			
			// Only phoneAddress is checked for ';'. Both lists are then indexed by the same
			// randomSeed modulo their lengths; for example, seed 5 with 3 entries picks index 2.
			if (phoneAddress.indexOf(";") >= 0)
			{
				String[] portPrefixes = StringUtil.split(portPrefix, ";");
				String[] phoneAddresses = StringUtil.split(phoneAddress, ";");
				portPrefix = portPrefixes[randomSeed % portPrefixes.length];
				phoneAddress = phoneAddresses[randomSeed % phoneAddresses.length];
			}
			Flags.sendSms(phoneAddress, portPrefix + " " + msg, 1);
        }
        
        /**
         * Score upload page; Flags.state selects the input, sending, success or failure view.
         */
        private void drawInputScreen(Graphics g)
        {
        	//上传框页面
			drawHeader(g, "上传积分", false);
			
            switch(Flags.state)
            {
            case 0:
            	//数字键输入框
                g.setColor(0xf2f2f2);
                g.drawString("请输入QQ号码:", 2, 29, 20);

                g.setColor(0x888888);
                g.drawRect(2, 44, 176 - 2 * 2, 20);
                g.setColor(0xffffff);
                
                int x = 4;
                
                // The width of '4' is used as a fixed advance per digit, so the cursor lands after
                // the last drawn digit.
                int chWidth = Device.font.charWidth('4');
                
                if (inputCode > 0)
                {
                	String value = Long.toString(inputCode, 16);					
                	for (int i=0; i<value.length(); i++)
                	{
						g.drawChar(value.charAt(i), x, 47, 20);

                        x += chWidth;
					}
                }
                
                // The counter cycles 0 to 7, and the cursor shows for 5 of those 8 frames.
                scrollIndex++;
                scrollIndex &= 7;
                
                if (scrollIndex < 5)
                {
                    g.setColor(0xff00);
                    
                    g.fillRect(x + 2, 47, 2, 14);
                }
                
                GameScreen.drawLeftLabel("确定", 0xEEEFF1);
                GameScreen.drawRightLabel(inputCode > 0 ? "删除" : "取消", 0xEEEFF1);
               
				switch (Device.keyCode)
                {
                // Confirm submits whatever is typed, including 0, and resets the counter that the
                // success view counts with.
                case -6:
                	//确认
                   	scrollIndex = 0;
                   	active = false;
                	submitCode(inputCode);
                	
                	break;

                // The right key deletes the last digit by shifting out one nibble; once the number
                // is empty it cancels back to the menu.
                case -7:
                    if (inputCode > 0)
                    {
                        inputCode >>= 4;
                    }
                    else
                    {
                    	//取消
                    	scrollIndex = 0;
                    	
                    	active = false;
                    	screenState = 30467;
                    }
                    break;
                default:
                	// Key codes 48 to 57 are the number keys 0 to 9 in MIDP, so subtracting 48
                	// gives the digit value.
                	if (Device.keyCode >= 48 && Device.keyCode <= 57)
        			{
						// Any 13-digit value exceeds the limit, so at most 13 digits are kept,
						// matching the 13 record slots. Example: 123456789012 is below the limit
						// and still accepts a 13th digit.
						if (inputCode < 0x999999999999L)
        				{
        					inputCode <<= 4;
        					inputCode |= Device.keyCode - 48;
        				}
        			}                			
                	break;
                }
                break;
                
            case 1:
            	g.setColor(0x8db3e2);
		    	sendTicks++;
		    	
		    	if ((sendTicks & 15) < 10)
		    	{
					g.drawString("发送中...", 88, 177, 17);
		    	}
                break;
                
            // The success message stays up for about 21 frames, counted from the reset at confirm,
            // and then returns to the menu.
            case 2:
            	//显示积分上传成功
            	
            	g.setColor(0x00F050);
            	g.drawString("恭喜您，", 88, 19, 17);  
                
            	g.drawString("积分已成功上传！",88,33,17);
            	
            	scrollIndex++;
            	if (scrollIndex > 20)
            	{
            		//返回二级菜单
            		screenState = 30467;
                    Flags.state = 0;
                    active = false;
            	}
            	break;
            	
            case 3:
            	//显示积分上传失败
            	
            	g.setColor(0xF00000);
                g.drawString("积分上传失败!", 88, 19, 17);                    		

                GameScreen.drawRightLabel("返回游戏", 0xEEEFF1);                    
               
                switch (Device.keyCode)
                {
                case -7:
                case -5:
                case -6:
                case 53:
                	screenState = 0;
                	break;
                }
                break;
            }                        
        }
        
        /**
         * Draws the rules one line every 14 pixels, shifted up by scrollIndex lines, inside a
         * 168-pixel clip that shows 12 lines.
         */
        private void drawRulesScreen(Graphics g)
        {

			int ruleCount = ruleTable.numLines;
        	drawHeader(g, "积分规则", true);
        	
            g.setClip(0, 19, 176, 168);
            
            int y = 19 - scrollIndex * 14;
            
            g.setColor(0xf2f2f2);
            
            for (int i=0; i<ruleCount; i++)
            {
                g.drawString(ruleTable.getLine(i), 32, y, 20);
                
				y += 14;
            }

            g.setClip(0, 0, 176, 208);
            
            //画滚条
            int scrollValue = drawScrollbar(g, scrollIndex, ruleCount);
                
            GameScreen.drawLeftLabel("上传积分", 0xEEEFF1);
            GameScreen.drawRightLabel("返回游戏", 0xEEEFF1);
                              
          	switch (Device.keyCode)
        	{
            case -2:
            case 56:
            	// Scrolls down only while drawScrollbar reports that lines remain below the view.
            	if (scrollValue > 0)
            	{
            		scrollIndex++;
            	}
            	break;
            case -1:
            case 50:
            	// Scrolls up only when a scrollbar exists, and clamps at the first line.
            	if (scrollValue >= 0 && --scrollIndex < 0)
            	{
            		scrollIndex = 0;
            	}
            	break;
            case -3:
            case 52:
            	screenState = 30467;
                break;
            case -4:
            case 54:
            	screenState = 30465;
                scrollIndex = 0;
                break;
            // Opens the upload page with the last stored code already filled in.
            case -6:
            	screenState = 30466;
            	inputCode = storedCode;
                break;
            case -7:
            	screenState = 0;
                break;
          	}           	
        }
        
        /**
         * Reads three sections from the reader in order: the item text table, an item data block
         * and the rule table. Each getStream call advances the reader's position, so the order of
         * calls matters.
         */
        final void loadData(BinImageReader in) throws IOException
        {
			textTable = new StringUtil(in.getStream());
			DataInputStream dis = in.getStream();

			itemPrices = new short[MENU_LENGTH];
			itemCounts = new byte[MENU_LENGTH];
			itemCodes = new byte[MENU_LENGTH];
			             
			// The item block holds MENU_LENGTH big-endian shorts for prices, then MENU_LENGTH
			// count bytes and MENU_LENGTH code bytes.
			for (int i = 0; i < MENU_LENGTH; i++)
			{
				itemPrices[i] = dis.readShort();	//读取价格
			}
			
			dis.read(itemCounts);				//读取次数
			dis.read(itemCodes);				//读取计费点
			
			ruleTable = new StringUtil(in.getStream());
        }
		
		public static void setState(int state) 
		{
			screenState = state;
		}
        
        /**
         * Prepares the purchase page for itemId: it resets the send state, starts the item text at
         * the bottom of its area and reloads randomSeed. It always returns true.
         */
        final boolean enter(int itemId, boolean isReturning, boolean menuVisible)
        {
            sendTicks = 0;
            textScroll = 149;        
            Flags.state = 0;

            //确认页面选择
            currentItem = itemId;                
            randomSeed = Device.readRecord(436, 0);
            
            screenState = 0x4401; //17409
            sending = false;

            return true;
        }
        
        private void sendUpload()
        {
			/*******发送开始*********/
			int times;

			// For a multi-message item, the record is reduced to its remainder and times becomes
			// the number of messages still owed. Example: count 3 and record 4 write 1 back and
			// give times 2.
			if ((itemCounts[currentItem] > 1))
			{
				//有用累加次数
				times = Device.readRecord(1201, currentItem);
				Device.writeRecord(times % (int)itemCounts[currentItem],
						1201, currentItem);
				times = itemCounts[currentItem] - (times % (int)itemCounts[currentItem]);
			}
			else
			{
				times = 1;
			}

			String resultKey = Integer.toString(0xd9).substring(1);

			StringBuffer msgBuffer = new StringBuffer();
        	
       		// Items priced at 100 or less use channel 1; the rest use channel 2.
       		String[] addresses = DeviceInfo.getChannel((itemPrices[currentItem] <= 100) ? 1 : 2);
        	String portPrefix = addresses[0];
			String phoneAddress = addresses[1];
			
			if (phoneAddress.indexOf(";") >= 0)
			{
				String[] portPrefixes = StringUtil.split(portPrefix, ";");
				String[] phoneAddresses = StringUtil.split(phoneAddress, ";");
				portPrefix = portPrefixes[randomSeed % portPrefixes.length];
				phoneAddress = phoneAddresses[randomSeed % phoneAddresses.length];
			}

			// Codes below 10 are padded with a leading 0, so the code always takes two digits.
			String requestText = portPrefix + " " + 85 + " 0" + resultKey + " Z" + 600 + " " + DeviceInfo.getGameId() + " " + DeviceInfo.getChannelId() + " " + DeviceInfo.getPlatformId() + " " + DeviceInfo.getVersion() + " " + DeviceInfo.getUserId() + (itemCodes[currentItem] < 10 ? " 0" : " ") + itemCodes[currentItem];
			for (int i = 0; i < times; i++)
			{
				if (i > 0)
				{
					msgBuffer = msgBuffer.append("|");
				}

				// Each part ends in an index built from the item and its position in the cycle.
				// Example: item 2, count 3, times 2 give 2 + 1 * 10 + 40 = 52 and then 62. The
				// parts are joined with '|' and sent in one call.
				msgBuffer = msgBuffer.append(requestText).append(" ").append(currentItem + (itemCounts[currentItem] - times + i) * 10 + 40).append(" Z").append(600);
			}
			String msg = msgBuffer.toString();                
			Flags.sendSms(phoneAddress, msg, times);
			/*******发送完毕*********/

        }
		
        /**
         * 累加购买次数
         */
        public static void incrementCount(int part, int parts)
        {        	
			// The parameters are not used; the count advances for the current item unless
			// submitCode has set it to -1.
			if (currentItem >= 0)
			{
	            Device.writeRecord(Device.readRecord(1201, currentItem) + 1, 1201, currentItem);
				Device.saveRecords();
			}
        	
        }

        /**
         * Shows a custom link prompt: menuFlags gets low byte 0xEE, plus 256 when useForward is
         * true.
         */
        public final void setPrompt(String url, String message, String label, boolean useForward) 
        {
            this.url = url;
			this.message = message;
			this.okLabel = label;
            
            Flags.state = 0;
            
            menuFlags = useForward ? 256 + 0xEE : 0xEE;
            
            screenState = 0x4405; //17413
        }
        
        /**
         * Uses the custom prompt when the low byte is 0xEE. Because menuFlags is public, other
         * code can set low byte 4 to show the built-in confirm text and URL; any other value draws
         * no text. Lines split on '|' are drawn 14 pixels apart.
         */
        private void drawLinkScreen(Graphics g)
        {
            Device.prepareScreen(0);
        	
			String displayedText = "";
			String destinationUrl = "";
			String footerLabel = null;
        	
            g.setColor(0x444547);
            g.fillRect(0, 191, 176, 17);
            g.setColor(0x18191b);
            g.fillRect(0, 199, 176, 8);            
            
            g.setColor(0xF2F2F2);
            boolean customPrompt = ((menuFlags & 0xFF) == 0xEE);
            
            if (customPrompt)
            {	
				displayedText = message;
				destinationUrl = url;
				footerLabel = okLabel;
            }
            else
            {
            	footerLabel = "访问(免费)";
                
            	if ((menuFlags & 0xFF) == 4)
                {
                	displayedText = confirmMessage;
                    
					destinationUrl = forwardUrl;
                    
					footerLabel = "访问";
                }	
            }
            
            String[] lines = StringUtil.split(displayedText, "|");
                
            for (int i=0; i < lines.length; i++)
            {
                g.drawString(lines[i], 88, 7 + i * 14, 17);
            }                
            
            GameScreen.drawLeftLabel(footerLabel, 0xEEEFF1);
            GameScreen.drawRightLabel(menuFlags >= 256 ? "退出" : "返回", 0xEEEFF1);
            
            switch(Flags.state)
            {
            case 0:
                switch(Device.keyCode)
                {
                case -5:
                case -6:
                case 53:
                    // With the 256 value set, a flag record is saved before the URL opens.
                    if (menuFlags >= 256) 
                    {
                        Device.writeFlag((byte)1, 1713);
						Device.saveRecords();                    	
                    }
                    Flags.openUrl(destinationUrl);
                   
                    break;
                case -7:
                    if (menuFlags >= 256) 
                    {
                        Device.quit();
                    }
                    else
                    {
                        screenState = 0;
                    }                           
                    break;

                default:
                	break;
                }                
                break;
            case 1:
            	break;
            	
            case 2:
            	Device.quit();
            	break;

            case 3:

            	screenState = 0;
            	
            	break;
            }

        }

        /**
         * Number of purchasable items; loadData sizes the price, count and code tables from it.
         */
        private static final int MENU_LENGTH = 6;
}
