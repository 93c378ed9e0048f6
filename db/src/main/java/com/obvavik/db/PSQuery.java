/*
 * Builds and runs a JDOQL query for a DBObject class through the Database's persistence manager.
 * Clauses, variables, parameters, subqueries, ordering, result and paging are collected through
 * the setters, or copied all at once from a Predicate by the first constructor. toQuery assembles
 * them into a javax.jdo Query, recursing into each subquery. execute and executeCount both run
 * toQuery with the collected parameter map, close the query, and log a warning when the elapsed
 * time exceeds DatabaseQuery.profiling. executeCount rewrites result and clears ordering on this
 * object, so a later execute sees those changes.
 */
package com.obvavik.db;

import com.obvavik.db.model.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ObvaVik Query
 */
public class PSQuery<T extends DBObject> {

  private final static Logger LOGGER = LoggerFactory.getLogger(PSQuery.class);

  private final Database db;

  private final Class<? extends DBObject> queryClass;

  private @Nullable String ordering = null;

  private @Nullable String result = null;

  /**
   * -1 means no paging; toQuery applies paging only when this differs from -1.
   */
  private int pageSize = -1;

  /**
   * Passed unchanged to DatabaseQuery.setPaging; only the three-argument setPaging changes it.
   */
  private boolean pagePlusOne = false;

  private int page = 1;

  private @Nullable List<String> queryClauses = null;

  /**
   * Each entry is a declaration such as "String name"; the word after the first space is the key
   * of that value in params.
   */
  private @Nullable List<String> paramDeclarations = null;

  private @Nullable List<String> variables = null;

  /**
   * Both constructors create this map, so addParameter and getParameters never meet null here.
   */
  private @Nullable Map<String, Object> params = null;

  private @Nullable Map<String, PSQuery<? extends DBObject>> subqueries = null;

  /**
   * PSQuery does not override equals, so a candidate is found only for the same subquery instance.
   */
  private @Nullable Map<PSQuery<? extends DBObject>, String> candidates = null;

  /**
   *
   * @param cl   the class being queried
   * @param clause    a query string
   * @param pred      a predicate to convert into a query
   */
  public PSQuery(Class<? extends DBObject> cl, String clause, Object pred) {
    // The predicate is typed Object, so a non-Predicate argument is rejected here before any field
    // is set.
    if (!(pred instanceof Predicate)) {
      throw new IllegalArgumentException(
          "Predicate must be an instance of com.obvavik.db.Predicate class");
    }

    // params must exist before addParameters runs below, because addParameter puts values into it.
    this.queryClass = cl;
    this.params = new HashMap<>();

    Predicate predicate = (Predicate) pred;
    this.db = predicate.getDatabase();
    // The explicit clause is added before the predicate's own clause; getQueryString later joins
    // both with &&.
    this.addClause(clause);
    this.addClause(predicate.getClause());
    this.setResult(predicate.getResult());
    // A Predicate defaults to page 1 and page size -1, so no paging is applied unless the
    // predicate set it.
    this.setPaging(predicate.getPage(), predicate.getPageSize());
    this.setOrdering(predicate.getOrdering());
    this.addParameters(predicate.getParameters());
    this.addVariables(predicate.getVariables());
    // Each subquery's variable is also passed to addVariable, so it must contain a space or
    // construction throws.
    this.addSubQueries(predicate);

  }

  /**
   *
   * @param cl    the class being queried
   * @param db    the database being queried
   */
  public PSQuery(Class<? extends DBObject> cl, Database db) {
    this.queryClass = cl;
    this.db = db;
    this.params = new HashMap<>();
  }

  /**
   * @return The current class
   */
  public Class<? extends DBObject> getQueryClass() {
    return this.queryClass;
  }

//============================================================
// Paging
//============================================================

  /**
   * Specify paging information for the query.
   */
  public void setPaging(int page, int pagesize) {
    // Leaves pagePlusOne at its previous value.
    this.page = page;
    this.pageSize = pagesize;
  }

  /**
   * Specify paging information for the query.
   */
  public void setPaging(int page, int pagesize, boolean plusone) {
    this.page = page;
    this.pageSize = pagesize;
    this.pagePlusOne = plusone;
  }

  /**
   * Read the current page size.
   */
  public final int getPageSize() {
    return this.pageSize;
  }

  /**
   * Read the current page.
   */
  public final int getPage() {
    return this.page;
  }

//============================================================
// Generic
//============================================================

  public void setOrdering(@Nullable String ordering) {
    this.ordering = ordering;
  }

  /**
   *
   * @param result    result clause
   */
  public void setResult(@Nullable String result) {
    this.result = result;
  }

  /**
   * Add a query clause to the query. The query clauses are
   * concatenated using the '&&' logical operator when the query is applied.
   *
   * @param clause    the query clause to add
   */
  public void addClause(@Nullable String clause) {
    // Null and empty clauses are ignored, so they never produce an empty "()" term.
    if (clause != null && !clause.isEmpty()) {
      if (this.queryClauses == null) {
        this.queryClauses = new ArrayList<>();
      }
      this.queryClauses.add(clause);
    }
  }

  public void addVariables(@Nullable List<String> variables) {
    if (variables == null) return;
    for (String variable : variables) {
      addVariable(variable);
    }
  }

  public void addVariable(String variable) {
    if (this.variables == null) {
      this.variables = new ArrayList<>();
    }
    // A declaration such as "Employee e" is required. The list is created before this check, so a
    // rejected call can leave an empty list behind.
    if (variable.indexOf(" ") == -1)
      throw new IllegalArgumentException(variable + " is not a valid variable.");

    this.variables.add(variable);
  }

  public void addParameters(@Nullable Map<String, Object> parameters) {
    if (parameters == null) return;
    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
      addParameter(entry.getKey(), entry.getValue());
    }
  }

  public void addParameter(@Nullable String declaration, @Nullable Object value) {
    if (declaration == null) return;
    if (this.paramDeclarations == null) {
      this.paramDeclarations = new ArrayList<>();
    }

    // For "String name" the value is stored under "name". Adding the same name twice overwrites
    // the value but appends the declaration a second time.
    if (declaration.indexOf(" ") == -1)
      throw new IllegalArgumentException(declaration + " is not a valid parameter declaration.");

    // add the declaration
    this.paramDeclarations.add(declaration);

    // the parameter name is the second part of the declaration; null values are stored as "null"
    String[] paramDetails = declaration.split(" ");
    if (value == null) {
      value = "null";
    }
    this.params.put(paramDetails[1], value);
  }

  public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable) {
    addSubQuery(subquery, variable, null);
  }

  public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable, @Nullable String candidate) {
    if (this.subqueries == null) {
      this.subqueries = new HashMap<>();
    }
    // Reusing a variable replaces the earlier subquery in the map, while addVariable still appends
    // the declaration again.
    this.subqueries.put(variable, subquery);
    addVariable(variable);
    if (candidate != null) {
      if (this.candidates == null) {
        this.candidates = new HashMap<>();
      }
      this.candidates.put(subquery, candidate);
    }
  }

//============================================================
// Execution
//============================================================

  /**
   * Execute the query.
   *
   * @return the resulting list of data objects
   */
  public List<T> execute() throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<?> q = null;
    try {
      q = this.toQuery();
      // The results are copied into an ArrayList before the finally block calls closeAll, so the
      // returned list does not depend on the open query.
      return new ArrayList<>((Collection<T>) q.executeWithMap(getParameters()));
    } catch (JDOException ex) {
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)  q.closeAll();
      long after = System.currentTimeMillis();

      // display profile info
      long diff = after - before;
      if (diff > DatabaseQuery.profiling) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // In the stack trace, index 0 is getStackTrace and index 1 is this method, so index 2 is
        // the caller named in the log.
        StackTraceElement current = st.length > 2? st[2] : null;
        LOGGER.warn("DB-JDO: PS Query {} ---> {}ms.", current, diff);
      }
    }
  }

  /**
   * Execute the query as a count.
   *
   * @return the resulting count
   *
   * @throws QueryFailedException if query fails
   */
  public Long executeCount() throws QueryFailedException {
    long before = System.currentTimeMillis();

    // The result is wrapped in a count. For example, null becomes "COUNT(this)" and "this.salary"
    // becomes "COUNT(this.salary)". A result already starting with "count", in any case, is kept
    // unchanged.
    if (this.result == null) {
      this.result = "COUNT(this)";
    } else if (!this.result.toLowerCase().startsWith("count")) {
      this.result = "COUNT(" + this.result + ")";
    }
    // Ordering is dropped before the aggregate runs, and it stays null on this object afterwards.
    this.ordering = null;
    Query<?> q = null;
    try {
      // perform query
      q = this.toQuery();
      // The cast expects a single Long, which is the value the COUNT result above yields.
      return (Long) q.executeWithMap(getParameters());

    } catch (JDOException ex) {
      throw new QueryFailedException(ex.getMessage(), ex);

    } finally {
      if (q != null) q.closeAll();
      // display profile info
      long after = System.currentTimeMillis();
      long diff = after - before;
      if (diff > DatabaseQuery.profiling) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StackTraceElement current = st.length > 2? st[2] : null;
        LOGGER.warn("DB-JDO: PS Query {} ---> {}ms.", current, diff);
      }
    }
  }

  /**
   * Turn the query into a JDOQL query.
   *
   * @return JDOQL query
   */
  public Query toQuery(){
    // get a jdoql query
    Query q = this.db.getPersistenceManager().newQuery(this.queryClass, getQueryString());

    // add the variables
    q.declareVariables(getVariablesDeclaration());

    // add the parameters
    q.declareParameters(getParametersDeclaration());


    if (this.ordering != null) {
      q.setOrdering(this.ordering);
    }

    if (this.result != null) {
      q.setResult(this.result);
    }

    // add the subqueries
    if (this.subqueries != null && !this.subqueries.isEmpty()) {
      // Each subquery is turned into a Query recursively. It is registered under its variable,
      // with its candidate (or null) and its own parameter map.
      for (String variable : this.subqueries.keySet()){
        PSQuery<? extends DBObject> pq = this.subqueries.get(variable);
        String candidate = this.candidates == null? null : this.candidates.get(pq);
        q.addSubquery(pq.toQuery(), variable, candidate, pq.getParameters());
      }
    }

    // add paging
    if (this.pageSize != -1) {
      // page, pageSize and pagePlusOne are passed together, so paging details are applied only in
      // DatabaseQuery.setPaging.
      DatabaseQuery.setPaging(q, this.page, this.pageSize, this.pagePlusOne);
    }
    return q;
  }

  public @Nullable Map<String, Object> getParameters() {
    return this.params;
  }

  /**
   * The candidate is looked up by instance in the predicate, so each subquery keeps the candidate
   * it was added with.
   */
  private void addSubQueries(Predicate pred){
    Map<String, PSQuery<? extends DBObject>> subqueries = pred.getSubQueries();
    if (subqueries == null) return;

    for (Map.Entry<String, PSQuery<? extends DBObject>> entry : subqueries.entrySet()) {
      String variable = entry.getKey();
      PSQuery<? extends DBObject> query = entry.getValue();
      addSubQuery(query, variable, pred.getCandidate(query));
    }
  }

  private String getQueryString() {
    StringBuilder queryString = new StringBuilder();

    if (this.queryClauses != null) {
      Iterator<String> iterator = this.queryClauses.iterator();
      boolean notLast;
      while (iterator.hasNext()) {
        String str = iterator.next();
        // A clause with no space is treated as a boolean field. For example, clauses "age >
        // minAge" and "active" become "(age > minAge) && (active == true)".
        if (str.indexOf(' ') == -1) {
          str += " == true";
        }
        queryString.append("(").append(str).append(")");
        notLast = iterator.hasNext();
        if (notLast) {
          queryString.append(" && ");
        }
      }
    }

    // With no clauses this returns an empty filter string.
    return queryString.toString();
  }

  private String getVariablesDeclaration() {
    Iterator<String> i;
    StringBuilder variablesString = new StringBuilder();

    if (this.variables != null) {
      i = this.variables.iterator();
      while (i.hasNext()) {
        // Variables are joined with "; ", e.g. "Employee e; Dept d", and an empty string is
        // returned when there are none.
        variablesString.append(i.next());
        if (i.hasNext()) {
          variablesString.append("; ");
        }
      }
    }

    return variablesString.toString();
  }

  private String getParametersDeclaration(){
    StringBuilder parametersString = new StringBuilder();

    if (this.paramDeclarations != null) {
      Iterator<String> iterator = this.paramDeclarations.iterator();
      boolean notLast;
      while (iterator.hasNext()) {
        String str = iterator.next();
        // Declarations are joined with ", ", e.g. "String name, int age", in the order they were
        // added, duplicates included.
        parametersString.append(str);
        notLast = iterator.hasNext();
        if (notLast) {
          parametersString.append(", ");
        }
      }
    }

    return parametersString.toString();
  }

}
