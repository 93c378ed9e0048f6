package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A web service with a single entry point.
 *
 * <p>Generators are listed in the service map and run by the {@link GeneratorServlet}, which
 * calls <code>process</code> in a transaction once the requirements ({@link Requires}) are met
 * and the permission check has passed.
 */
public interface Generator {

  /**
   * Processes the request and writes the response.
   *
   * @param req the request, with the database, the transaction and its context
   * @param res the response to write to
   *
   * @throws DatabaseException if a database operation failed
   * @throws IOException if the output could not be written
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException;

}
