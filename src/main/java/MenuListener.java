// Told when an entry is selected or a menu is shown
public interface MenuListener
{
	public void onChildSelected(MenuNode child);

	/**
	 * wasBack is true when the back key led to the menu.
	 */
	public void onShow(MenuGroup menu, boolean wasBack);
}
