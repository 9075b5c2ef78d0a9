/*
 * Unchecked exception whose message is either a given string or text gathered from a set of solve
 * conditions.
 */
package com.esri.core.tasks.na;

class NetworkAnalystException extends RuntimeException {

 
  private static final long serialVersionUID = 1L;
  private String mMessage;

  /**
   * Each message of each non-null condition is appended with a trailing newline, so messages "a"
   * and "b" give "a\nb\n". Null conditions and null message arrays add nothing.
   */
  public NetworkAnalystException(SolveCondition[] solveConditions, RouteParameters params) {
    StringBuilder sb = new StringBuilder();
    for (SolveCondition solveCondition : solveConditions) {
      if (solveCondition != null) {
        String[] messages = solveCondition.getMessagesForCondition(params);
        if (messages != null) {
          for (String string : messages) {
            sb.append(string+"\n");
          }
        }
      }
    }
    mMessage = sb.toString();
  }

  public NetworkAnalystException(String messageStr) {
    mMessage = messageStr;
  }

  @Override
  public String getMessage() {
    return mMessage;
  }

}
