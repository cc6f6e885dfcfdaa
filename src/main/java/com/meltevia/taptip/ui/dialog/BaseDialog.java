/*
 * Empty base type that AdInfoDialog extends; it declares no members.
 */
package com.meltevia.taptip.ui.dialog;

public class BaseDialog {
}
