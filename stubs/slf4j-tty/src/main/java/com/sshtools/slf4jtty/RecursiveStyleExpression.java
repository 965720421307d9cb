/* Stand-in for slf4j-tty's RecursiveStyleExpression (not served here), handing on to jline-style */
package com.sshtools.slf4jtty;

import org.jline.style.StyleExpression;

public class RecursiveStyleExpression extends StyleExpression {
}
