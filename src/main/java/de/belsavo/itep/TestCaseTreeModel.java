/*
 * Builds a test case tree on the abstract MTA tree model. It clears the tree on construction,
 * passes data setup to the superclass and overrides the too-many-test-cases hook.
 */
package de.belsavo.itep;

import de.belsavo.itbmta.exception.MtaException;
import de.belsavo.itbmta.mtaconvert.AbstractMtaTreeModel;

import java.io.File;

public class TestCaseTreeModel extends AbstractMtaTreeModel {

  public TestCaseTreeModel() {

    super();
    clearTree();

  }

  @Override
  public boolean setupData(File f) throws MtaException {
   
    return super.setupData( f );
    
  }

  /**
   * Both arguments are ignored, so the file name and the count play no part in the decision.
   */
  protected boolean handleTooManyTestCasesWarning( File file, int noOfTestCases ) {
    
    // always continue, regardless of the number of test cases
    return true;
    
  }

}
