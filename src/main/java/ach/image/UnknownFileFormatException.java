package ach.image;

import ach.Strings;

/*** Attempt to read a file stored in an unknown image file format. */

public class UnknownFileFormatException extends Exception {

  /*** Construct an unknown file format exception. */

  public UnknownFileFormatException() {
    // Message comes from the shared strings, so it follows the program's text rather than any
    // format detail.
    super(Strings.UNKNOWN_FORMAT_TEXT);
    } //UnknownFileFormatException()

  /*** Construct an unknown file format exception with additional detail. */

  public UnknownFileFormatException(String detail) {
    // Detail follows the standard text after a colon.
    super(Strings.UNKNOWN_FORMAT_TEXT + ": " + detail);
    } //UnknownFileFormatException()

  } //UnknownFileFormatException
