package xml;

import widget.BaseWidgetProvider;

/**
 * Implementation of App Widget functionality.
 */
public class CleaningOrganiserWidgetDaily extends BaseWidgetProvider {


}
