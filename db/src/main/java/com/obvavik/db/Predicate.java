package com.obvavik.db;

import com.obvavik.db.model.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Parent Predicate Class
 *
 * Predicates allow complex queries to be stored, combined, and
 * thereby hand crafted, and chained together.
 *
 * Predicates store a query clause, and the query parameters, all as
 * a portable object. This means that they can be created in advance, and
 * stored, or alternatively constructed as and when needed. The query
 * parameters are declared on the fly as query parameters, along with
 * the clause, this reducing the chance of query injection within the
 * JDOQL. This system also allows a great flexibility of querying.
 *
 * Predicates can be combined into a query, which when invoked will
 * perform the query. Any parameters declared in the predicates will be
 * automatically injected into the query.
 *
 * Multiple predicates can be chained together to build up a query.
 * This is done by invoking addPredicate(Predicate pred). All of the
 * parameters will be automatically accumulated.
 *
 */
public class Predicate {

//=================================================================
// Properties
//=================================================================

  /**
   * An optional name for the predicate.
   */
  private @Nullable String name;

  /**
   * The clause component of the predicate.
   */
  private @Nullable String clause = null;

  /**
   * The query parameters, mapped from declaration to value.
   */
  private @Nullable Map<String, Object> parameters;

  /**
   * Ordering clause
   */
  private @Nullable String ordering = null;

  /**
   * Result clause
   */
  private @Nullable String result = null;

  /**
   * The working page size.
   * Inherited if not specified by a predicate.
   */
  private int pageSize = -1;

  /**
   * The working page number.
   * Inherited if not specified by a predicate.
   */
  private int page = 1;

  /**
   * The declared query variables.
   */
  private @Nullable List<String> variables = null;

  /**
   * The related subqueries contained within this predicate. This is used
   * to identify and establish any parameters for those subqueries.
   */
  private @Nullable Map<String, PSQuery<? extends DBObject>> subqueries = null;

  /**
   * The (optional) candidate class to assosiate with a subquery.
   */
  private @Nullable Map<PSQuery<? extends DBObject>, String> candidates = null;

  /**
   * The database being used.
   */
  private final Database database;

//=================================================================
// Constructors
//=================================================================

  /**
   * Create an unnamed predicate.
   */
  public Predicate(Database db) {
    this(db, null);
  }

  /**
   * Create a named predicate.
   */
  public Predicate(Database db, @Nullable String name) {
    this.database = db;
    this.name = name;
  }

//=================================================================
// Public Methods
//=================================================================

  /**
   * Get the predicate's name.
   *
   * @return the predicate name
   */
  public final @Nullable String getName() {
    return this.name;
  }

  /**
   * Specify paging information for the predicate. If this is not specified,
   * paging will be inherited from any executed queries.
   *
   * @param page     page number
   * @param pageSize page size
   *
   * @return the predicate with paging
   */
  public final Predicate setPaging(int page, int pageSize) {
    this.page = page;
    this.pageSize = pageSize;
    return this;
  }

  /**
   * Read the current page size.
   *
   * @return the page size
   */
  public final int getPageSize() {
    return this.pageSize;
  }

  /**
   * Read the current page.
   *
   * @return the page number
   */
  public final int getPage() {
    return this.page;
  }

  /**
   * Set the clause for the predicate.
   * The JDOQL query must be string based, ideally without parameters.
   * Parameters should be added as if using prepared statements. Parameters
   * are added using the addParam() method.
   *
   * @param clause    the query clause
   */
  public final void setClause(String clause) {
    this.clause = clause;
  }

  /**
   * Set the ordering for the predicate.
   *
   * @param ordering    ordering clause
   */
  public final void setOrdering(@Nullable String ordering) {
    this.ordering = ordering;
  }

  /**
   * Set the result for the predicate.
   *
   * @param result    result clause
   */
  public final void setResult(@Nullable String result) {
    this.result = result;
  }

  /**
   * Get the database.
   */
  public final Database getDatabase() {
    return this.database;
  }

  /**
   * Get the predicate clause.
   *
   * @return the predicate clause
   */
  public final @Nullable String getClause() {
    return this.clause;
  }

  /**
   * Get the ordering for the predicate.
   *
   * @return the ordering clause
   */
  public final @Nullable String getOrdering() {
    return this.ordering;
  }

  /**
   * Get the result for the predicate.
   *
   * @return result clause
   */
  public final @Nullable String getResult() {
    return this.result;
  }

  /**
   * Add a parameter to the predicate.
   * Both query variables and explicit parameters are handled
   * as parameters in this code simplifying the creation
   * of queries.
   *
   * @param param the parameter being added
   * @param value value
   */
  public final void addParam(String param, Object value) {
    if (this.parameters == null) {
      this.parameters = new HashMap<>();
    }
    this.parameters.put(param, value);
  }

  /**
   * Get the query parameters
   *
   * @return the paramters
   */
  public final @Nullable Map<String, Object> getParameters() {
    return this.parameters;
  }

  /**
   * Get the query variables
   *
   * @return the variables
   */
  public final @Nullable List<String> getVariables() {
    return this.variables;
  }

  /**
   * Add a variable to use for the groups.
   *
   * @param variable the variable to add
   */
  public final void addVariable(String variable) {
    if (this.variables == null) {
      this.variables = new ArrayList<>();
    }
    this.variables.add(variable);
  }


  /**
   * Return the collection of subqueries associated with this predicate.
   *
   * @return  collection of subqueries or null
   */
  public final @Nullable Map<String, PSQuery<? extends DBObject>> getSubQueries() {
    return this.subqueries;
  }

  /**
   * Return the candidate associated with a subquery.
   *
   * @param query
   *
   * @return    candidate or null
   */
  public final @Nullable String getCandidate(PSQuery<? extends DBObject> query) {
    return this.candidates == null? null : this.candidates.get(query);
  }

  /**
   * Add a subquery to the query.
   * This should be associated with a variable, which is then used
   * as a query variable in the main query comprised from this predicate.
   *
   * @param subquery
   * @param variable
   */
  public final void addSubQuery(PSQuery<? extends DBObject> subquery, String variable) {
    addSubQuery(subquery, variable, null);
  }

  /**
   * Add a subquery to the query.
   * This should be associated with a variable, which is then used
   * as a query variable in the main query comprised from this predicate.
   *
   * @param subquery
   * @param variable
   * @param candidate (optional) the candidate to associate with the subquery
   */
  public final void addSubQuery(PSQuery<? extends DBObject> subquery, String variable, @Nullable String candidate) {
    if (this.subqueries == null) {
      this.subqueries = new HashMap<>();
    }
    this.subqueries.put(variable, subquery);
    if (candidate != null) {
      if (this.candidates == null) {
        this.candidates = new HashMap<>();
      }
      this.candidates.put(subquery, candidate);
    }
  }

  /**
   * Add a predicate. This allows predicates to be chained
   * together. Any variables and parameters that have already
   * been added will be merged in automatically. It is possible
   * to overwrite the predicate presentation by explicitly
   * setting the predicate clause using setClause()
   *
   * @param pred  the predicate to add.
   */
  public final void addPredicate(@Nullable Predicate pred) {
    if (pred == null) return;

    // add name
    if (pred.getName() != null || this.name != null) {
      // Names accumulate as "a + b"; a missing side is written as "unkownPredicate". Nothing
      // changes only when both names are null.
      this.name = (this.name == null ? "unkownPredicate" : this.name) + " + " + (pred.getName() == null ? "unkownPredicate" : pred.getName());
    }

    // add the clauses
    this.clause = this.clause == null ? pred.getClause() : pred.getClause() == null ? this.clause : "(" + this.clause + ") && (" + pred.getClause() + ")";

    // merge the ordering
    if (this.ordering == null) {
      this.setOrdering(pred.getOrdering());
    }

    // merge the result
    if (this.result == null) {
      this.setResult(pred.getResult());
    }

    // merge the parameters
    if (this.parameters == null) {
      // When this predicate has no parameters it takes a copy of the other's map, so that neither
      // changes the other later. Keys present in both keep the added predicate's value.
      this.parameters = pred.getParameters() == null ? null : new HashMap<>(pred.getParameters());
    } else if (pred.getParameters() != null){
      this.parameters.putAll(pred.getParameters());
    }

    // merge the variables
    if (this.variables == null) {
      // As with parameters, the other's list is copied, and variables are appended without
      // removing duplicates.
      this.variables = pred.getVariables() == null ? null : new ArrayList<>(pred.getVariables());
    } else if (pred.getVariables() != null){
      this.variables.addAll(pred.getVariables());
    }

    // inherit paging details if not set
    if (this.pageSize == -1) {
      this.setPaging(pred.getPage(), pred.getPageSize());
    }

    // inherit subqueries
    Map<String, PSQuery<? extends DBObject>> predSubqueries = pred.getSubQueries();
    if (predSubqueries != null) {
      for (Map.Entry<String, PSQuery<? extends DBObject>> entry : predSubqueries.entrySet()) {
        String key = entry.getKey();
        PSQuery<? extends DBObject> pq = entry.getValue();
        // Candidates are looked up on the source predicate before being re-registered here, so
        // each subquery keeps its candidate.
        addSubQuery(pq, key, pred.getCandidate(pq));
      }
    }
  }

  @Override
  public String toString() {
    // A null clause prints as "null"; the parameter count is appended only when there is at least
    // one parameter.
    return this.clause + (this.parameters != null && !this.parameters.isEmpty() ? " ("+this.parameters.size()+" params)" : "");
  }

}
