package com.obvavik.base.organization;

/**
 * The settings of the user interface for the organization.
 */
public final class UIConfig {

  private final String theme;

  private final String headerXML;

  /**
   * OrganizationManager.load trims the theme and passes a well-formed or empty header.
   */
  UIConfig(String theme, String headerXML) {
    this.theme = theme;
    this.headerXML = headerXML;
  }

  /**
   * @return the name of the default theme.
   */
  public String getTheme() {
    return this.theme;
  }

  /**
   * @return an XML fragment to include in the header of the user interface (may be empty).
   */
  public String getHeaderXML() {
    return this.headerXML;
  }

}
