/*
 * Describes a WHERE fragment as SQL text, a three-valued known outcome (true, false, or null for
 * unknown), a usable flag, a nullable flag and an optional FilterOptimization. The and and or
 * methods fold known outcomes the way boolean logic does and otherwise join the two SQL texts. The
 * and method also tries to merge both optimizations into one filter. The not method negates a
 * clause in place.
 */
package ValvoTo;

class WhereClause {
  private String sql;
  private Boolean result;
  private boolean usable;
  private boolean nullable;
  private FilterOptimization expression; 
  
  public WhereClause(boolean usable, String sql, Boolean result, boolean nullable, FilterOptimization expression)
  {
    this.usable = usable;
    this.sql = sql;
    // Empty SQL becomes the always-true "1=1", so combining never produces an empty operand.
    if (StringUtil.isEmpty(this.sql)) {
      this.sql = "1=1";
    }
    this.result = result;
    this.nullable = nullable;
    this.expression = expression;
  }
  
  private static String combine(WhereClause left, WhereClause right, String operator)
  {
    // An unusable side becomes "1=1": for example, usable "a=1" AND an unusable clause gives "(a=1
    // AND 1=1)".
    return "(" + (left.isUsable() ? left.getSql() : "1=1") + operator + (right.isUsable() ? right.getSql() : "1=1") + ")";
  }
  
  public Boolean getResult()
  {
    return this.result;
  }
  
  public String getSql()
  {
    return this.sql;
  }
  
  public boolean isUsable()
  {
    return this.usable;
  }
  
  public boolean isUnknown()
  {
    return this.result == null;
  }
  
  public boolean isFalse()
  {
    return (this.result != null) && (this.result.equals(Boolean.valueOf(false)));
  }
  
  public boolean isTrue()
  {
    return (this.result != null) && (this.result.equals(Boolean.valueOf(true)));
  }
  
  public WhereClause and(WhereClause other, SessionContext2 context)
    throws Exception
  {
    Boolean outcome = null;
    // Outcomes fold like AND: true AND x takes x's outcome and returns x itself when x is unknown.
    // False on either side gives false, and two unknowns stay unknown.
    if (isTrue())
    {
      if (other.isUnknown()) {
        return other;
      }
      outcome = other.result;
    }
    else if (other.isTrue())
    {
      if (isUnknown()) {
        return this;
      }
      outcome = this.result;
    }
    else if ((isFalse()) || (other.isFalse()))
    {
      outcome = Boolean.valueOf(false);
    }
    boolean bothUsable = (isUsable()) && (other.isUsable());
    boolean anyNullable = (this.nullable) || (other.nullable);
    FilterOptimization optimized = null;
    // A merge is tried only when the outcome is still unknown and both sides are usable with
    // mergeable expressions.
    if ((outcome == null) && (bothUsable) && (this.expression != null) && (other.expression != null) && (this.expression.canMerge(other.expression)))
    {
      optimized = this.expression.merge(other.expression, OptimizerRule.ValuePropagation, context.getPlan());
    }
    String filter = null;
    if (optimized != null)
    {
      if (optimized.isEmpty())
      {
        // An empty merged filter can match nothing, so the outcome becomes false.
        outcome = Boolean.valueOf(false);
        if (ValvoTo.Trace.enabled) {
          Trace.log("!!! WHERE optimization got empty filter !!!");
        }
      }
      else
      {
        filter = "(" + optimized.toSql() + ")";
        if ((ValvoTo.Trace.enabled) && (filter != null))
        {
          String left = getSql();
          String right = other.getSql();
          // Traces only when the merge produced something other than the plain conjunction, in
          // either order.
          if ((!StringUtil.equalsIgnoreCase(filter, "((" + left + ") AND (" + right + "))")) && (!StringUtil.equalsIgnoreCase(filter, "((" + right + ") AND (" + left + "))"))) {
            Trace.log("!!! WHERE optimization created new filter '" + filter + "' !!!");
          }
        }
      }
    }
    if (filter == null) {
      filter = combine(this, other, " AND ");
    }
    return new WhereClause(bothUsable, filter, outcome, anyNullable, optimized);
  }
  
  public WhereClause or(WhereClause other, boolean allowNullable)
  {
    // Returns null when either side is nullable and the caller does not allow that.
    if ((!allowNullable) && ((this.nullable) || (other.nullable))) {
      return null;
    }
    Boolean outcome = null;
    if (isFalse())
    {
      if (other.isUnknown()) {
        return other;
      }
      outcome = other.getResult();
    }
    else if (other.isFalse())
    {
      if (isUnknown()) {
        return this;
      }
      outcome = getResult();
    }
    else if ((isTrue()) || (other.isTrue()))
    {
      outcome = Boolean.valueOf(true);
    }
    boolean bothUsable = (isUsable()) && (other.isUsable());
    String filter = combine(this, other, " OR ");
    // The combined clause is never nullable and carries no optimization.
    return new WhereClause(bothUsable, filter, outcome, false, null);
  }
  
  public WhereClause not()
  {
    // Mutates and returns this clause itself. An unusable clause becomes true, a known outcome
    // flips, an unknown one stays null, and the optimization is dropped.
    this.sql = (this.sql != null ? "NOT (" + this.sql + ")" : null);
    this.expression = null;
    if (!isUsable())
    {
      this.result = Boolean.valueOf(true);
    }
    else if (isTrue())
    {
      this.result = Boolean.valueOf(false);
    }
    else if (isFalse())
    {
      this.result = Boolean.valueOf(true);
    }
    return this;
  }
}
