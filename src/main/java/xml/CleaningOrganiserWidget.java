/*
 * Widget provider whose behaviour comes entirely from the inherited BaseWidgetProvider.
 */
package xml;

import widget.BaseWidgetProvider;

public class CleaningOrganiserWidget extends BaseWidgetProvider {

}
