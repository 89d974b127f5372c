// Stand-in for the ANT+ plugin library's request status: the project's code only declares a field
// of this type and never sets it, so no constant is needed.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus
{
}
