import javax.microedition.lcdui.Graphics;

public class MenuItem implements MenuNode, MenuListener
{
	// Options for the label
	private String[] options;
	protected String label;
	private MenuListener listener;
	private boolean isToggle;
	protected int selected;

	private boolean clicked = false;
	private String displayText; // Label combined with the selected option
	private int maxVisible; // Options past this index are drawn with an icon


	private Micro micro = null;
	private MenuItem[] children = null;
	private MenuGroup childMenu = null;
	private MenuGroup parentMenu = null;
	private boolean iconVisible; // Draw an icon next to a simple item
	private boolean iconAlt; // Selects which icon frame is drawn
	private boolean isSimple;

	// Creates an option item, or a plain item when simple is set
	public MenuItem(String label, int selected, MenuListener listener, String[] options, boolean
			toggle, Micro menu, MenuGroup parent, boolean simple)
	{
		micro = menu;
		isSimple = simple;

		if (isSimple)
		{
			// No children, no drawing main unless icon context
			this.isSimple = true;
			this.label = label;
			this.listener = listener;
			iconAlt = true;
			iconVisible = false;
		}
		else
		{
			isSimple = false;
			this.label = label;
			this.selected = selected;
			this.listener = listener;
			this.options = options;

			// Give dummy options, a toggle one for each state
			if (this.options == null)
				this.options = toggle ? new String[] { "", "" } : new String[] { "" };

			// Default
			maxVisible = this.options.length - 1;

			// Setup members
			isToggle = toggle;
			// maxVisible is set before this call because setSelected reads it to choose the
			// spacing.
			setSelected(selected);

			// Toggle shows just the name + either on/off
			if (toggle)
			{
				// For toggles, selected 1 means Off and 0 means On.
				if (selected == 1)
					displayText = label + ": Off";
				else
					displayText = label + ": On";
			}

			// Other case, it would be the name + the item
			else
			{
				parentMenu = parent;
				displayText = label + ": " + this.options[selected];

				// Only non-toggle items build a child menu, one simple child per option.
				buildChildren();
			}
		}
	}

	// Set icon visibility and which icon is drawn
	public void setIconState(boolean vis, boolean alt)
	{
		iconVisible = vis;
		iconAlt = alt;
	}

	public void setOptions(String[] options)
	{
		this.options = options;

		// Clip
		if (selected > this.options.length - 1)
			selected = this.options.length - 1;

		if (selected <= maxVisible && selected <= scrollLimit)
			displayText = label + ": " + options[selected];
		else
			displayText = label + ":   " + options[selected];


		buildChildren();
	}


	// Build children based on options
	public void buildChildren()
	{
		childMenu = new MenuGroup(label, micro, parentMenu, null);
		children = new MenuItem[options.length];

		for (int i = 0; i < children.length; i++)
		{
			// scrollLimit is checked first, so past both limits the non-alternate icon wins.
			if (i > scrollLimit)
			{
				children[i] = new MenuItem(options[i], 0, this, null, false, micro, parentMenu, true);
				children[i].setIconState(true, false);
			}
			else if (i > maxVisible)
			{
				children[i] = new MenuItem(options[i], 0, this, null, false, micro, parentMenu, true);
				children[i].setIconState(true, true);
			}
			else
				children[i] = new MenuItem(options[i], 0, this, null, false, micro, parentMenu, true);

			childMenu.addItem(children[i]);
		}
	}


	public void setParentMenu(MenuGroup menu)
	{
		parentMenu = menu;
	}


	public void setName(String name)
	{
		label = name;
	}


	public boolean isSelectable()
	{
		return true;
	}

	// Handle key
	public void handleKey(int key)
	{
		// Simple items only react to selection
		if (isSimple)
		{
			if (key == 1)
				listener.onChildSelected(this);
		}
		else
		{
			switch (key)
			{
				case 1:
				{
					// Toggle case
					if (isToggle)
					{
						// Key 1 on a toggle flips between 0 and 1.
						selected++;

						if (selected > 1)
							selected = 0;

						if (selected == 1)
							displayText = label + ": Off";
						else
							displayText = label + ": On";
						listener.onChildSelected(this);
					}
					// Menu case, just trigger the callback, because we select
					// from the child menu
					else
					{
						clicked = true;
						listener.onChildSelected(this);
					}
				}
					break;

				case 2:
				{
					// Toggle case
					if (isToggle)
					{
						if (selected == 1)
						{
							selected = 0;
							displayText = label + ": On";
							listener.onChildSelected(this);
						}
						// Keys 2 and 3 on a toggle only move to one state; pressing again in that
						// state does nothing.
						return;
					}
					// Menu case
					else
					{
						selected++;

						// Menu options clamp at the last index instead of wrapping; the listener
						// is notified only if the value changed.
						if (selected > options.length - 1)
							selected = options.length - 1;
						else
							listener.onChildSelected(this);
					}

					// Append the extra whitespace
					if (selected <= maxVisible && selected <= scrollLimit)
						displayText = label + ": " + options[selected];
					else
						displayText = label + ":   " + options[selected];
				}
					break;

				case 3:
				{
					// Toggle case
					if (isToggle)
					{
						if (selected == 0)
						{
							selected = 1;
							displayText = label + ": Off";
							listener.onChildSelected(this);
						}
						return;
					}
					// Menu case
					else
					{
						selected--;

						if (selected < 0)
							selected = 0;
						else
						{
							if (selected <= maxVisible && selected <= scrollLimit)
								displayText = label + ": " + options[selected];
							else
								displayText = label + ":   " + options[selected];

							listener.onChildSelected(this);
						}
					}

					// Append the extra whitespace
					if (selected <= maxVisible && selected <= scrollLimit)
						displayText = label + ": " + options[selected];
					else
						displayText = label + ":   " + options[selected];
				}
					break;
			}
		}
	}

	// Paint simple or non-simple
	public void paint(Graphics g, int y, int x)
	{
		// Simple
		if (isSimple)
		{
			// No icon is visible, just paint left aligned
			if (!iconVisible)
				g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);

			// Otherwise paint the icon before the text
			else
			{
				if (iconAlt)
					micro.sprites.drawFrame(g, 8, x, y - Sprites.heights[8] / 2 + g.getFont().getHeight() / 2);
				else
					micro.sprites.drawFrame(g, 9, x, y - Sprites.heights[9] / 2 + g.getFont().getHeight() / 2);
				g.drawString(label, x + Sprites.widths[8] + 3, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Non-simple
		else
		{
			g.drawString(displayText, x, y, Graphics.LEFT | Graphics.TOP);

			// Past the scroll limit
			if (selected > scrollLimit)
			{
				// The icon is centered one pixel past the label text, inside the space that the
				// extra spaces reserve.
				micro.sprites.drawFrame(g, 9, x + g.getFont().stringWidth(label) + 1 +
						Sprites.widths[9] / 2, y - Sprites.heights[9] / 2 + g.getFont().getHeight() / 2);
			}
			// Past the visible options
			else if (selected > maxVisible && !isToggle)
			{
				micro.sprites.drawFrame(g, 8, x + g.getFont().stringWidth(label) + 1 +
						Sprites.widths[8] / 2, y - Sprites.heights[8] / 2 + g.getFont().getHeight() / 2);
			}
		}
	}

	// Set maximum option index that is shown without an icon
	public void setMaxVisible(int v)
	{
		maxVisible = v;
		if (maxVisible > options.length - 1)
			maxVisible = options.length - 1;

		if (childMenu != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (i <= maxVisible && i <= scrollLimit)
					children[i].setIconState(false, false);
				else if (i > scrollLimit)
					children[i].setIconState(true, false);
				else
					children[i].setIconState(true, true);
			}
		}
	}

	// Get maximum option index that is shown without an icon
	public int getMaxVisible()
	{
		return maxVisible;
	}

	// Options past this index are drawn with the other icon
	int scrollLimit = 1000;

	// Set split limit
	public void setScrollLimit(int value)
	{
		scrollLimit = value;

		if (childMenu != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (i <= maxVisible && i <= scrollLimit)
					children[i].setIconState(false, false);
				else if (i > scrollLimit)
					children[i].setIconState(true, false);
				else
					children[i].setIconState(true, true);
			}
		}

		// Update string image
		if (selected <= maxVisible && selected <= scrollLimit)
			displayText = label + ": " + options[selected];
		else
			displayText = label + ":   " + options[selected];

	}

	// Get split limit
	public int getScrollLimit()
	{
		return scrollLimit;
	}

	// Get the last index in this option
	public int getLastIndex()
	{
		return options.length - 1;
	}

	// Get options
	public String[] getOptions()
	{
		return options;
	}

	// Set selected, wrapping around at both ends
	public void setSelected(int selected)
	{
		this.selected = selected;

		// Unlike the key handlers, this wraps: past the end goes to 0 and below 0 goes to the last
		// option.
		if (this.selected > options.length - 1)
			this.selected = 0;
		if (this.selected < 0)
			this.selected = options.length - 1;

		if (this.selected <= maxVisible && this.selected <= scrollLimit)
			displayText = label + ": " + options[this.selected];
		else
			displayText = label + ":   " + options[this.selected];
	}

	// Get selected
	public int getSelected()
	{
		return selected;
	}

	// Child menu, since this is actually used like a menu through it
	public MenuGroup getChildMenu()
	{
		return childMenu;
	}

	// Not required in this case
	public void onShow(MenuGroup parent, boolean wasBack)
	{
	}

	// Nothing to do when hidden
	public void onHide()
	{
	}

	// Listening for menu group
	public void onChildSelected(MenuNode child)
	{
		// Change options
		for (int i = 0; i < children.length; i++)
		{
			// Matches by reference; a child that is not in the array leaves selected unchanged but
			// the listener still runs.
			if (child == children[i])
			{
				selected = i;

				// Update string image
				if (selected <= maxVisible && selected <= scrollLimit)
					displayText = label + ": " + options[selected];
				else
					displayText = label + ":   " + options[selected];
				break;
			}
		}

		// Go back to normal
		listener.onShow(parentMenu, true);
		listener.onChildSelected(this);
	}

	// Get child items
	public MenuItem[] getChildren()
	{
		return children;
	}

	// Get if clicked, and consumes the event to prevent quick re-use
	public boolean consumeClick()
	{
		// Returns true once per click, then clears it so one press is not handled twice.
		if (clicked)
		{
			clicked = false;
			return true;
		}
		else
			return clicked;
	}
}
