/*
 * Parses and represents a MERGE statement: a target table (kept in the inherited parent and
 * label), a source table, an ON condition and an ordered list of WHEN clauses. The parsing
 * constructor reads tokens in a fixed order: INTO target, USING source, ON condition, then WHEN
 * MATCHED THEN UPDATE SET and WHEN NOT MATCHED THEN INSERT clauses until the end of input. It
 * throws a parser error at the first token out of place. accept walks the source, the condition
 * and the clause columns with a visitor, and clone with copyFrom builds a separate copy.
 */
package ValvoTo;

public class MergeStatement extends SelectStatement {
   private TableRef sourceTable;
   private AbstractRowProcessor mergeCondition;
   private NodeList<MergeClause> whenClauses = new NodeList<>();

   public MergeStatement(DialectDef database) {
      super(database);
   }

   public MergeStatement(SqlParser parser, DialectDef database) throws Exception {
      super(database);
      // An input with no tokens left is rejected before anything is consumed.
      if (parser.isEnd()) {
         throw parser.error(ErrorFactory2.create("Empty statement.", new Object[]{parser.isEnd()}));
      } else {
         // The first token is consumed without being checked.
         parser.next();
         parser.expect("INTO");
         String[] targetTable = LiteralCheck.parseName(parser, this.database);
         // parseName returns three name parts; the last is the table name, which also serves as
         // the alias when no AS follows and as the statement label.
         this.parent = new TableRef(targetTable[0], targetTable[1], targetTable[2], parseAlias(parser, targetTable[2]));
         this.label = targetTable[2];
         if (OsUtils.isBlank(this.parent.getName())) {
            throw parser.error(ErrorFactory2.create("Expected table name but statement ended prematurely."));
         } else {
            parser.expect("USING");
            String[] sourceTableName = LiteralCheck.parseName(parser, this.database);
            this.sourceTable = new TableRef(sourceTableName[0], sourceTableName[1], sourceTableName[2], parseAlias(parser, sourceTableName[2]));
            if (OsUtils.isBlank(this.sourceTable.getName())) {
               throw parser.error(ErrorFactory2.create("Expected table name but statement ended prematurely."));
            } else {
               parser.expect("ON");
               // Once ON is consumed the condition is parsed, and every remaining token must
               // belong to a WHEN clause.
               this.mergeCondition = parseMergeCondition(parser, this);
               this.parseWhenClauses(parser);
            }
         }
      }
   }

   public void setSourceTable(TableRef value) {
      this.sourceTable = value;
   }

   public void setMergeCondition(AbstractRowProcessor value) {
      this.mergeCondition = value;
   }

   public void setWhenClauses(NodeList<MergeClause> value) {
      this.whenClauses = value;
   }

   public TableRef getSourceTable() {
      return this.sourceTable;
   }

   public AbstractRowProcessor getMergeCondition() {
      return this.mergeCondition;
   }

   public NodeList<MergeClause> getWhenClauses() {
      return this.whenClauses;
   }

   @Override
   public void accept(QueryVisitor visitor) throws Exception {
      // Only the source table, the condition and the UPDATE assignment or INSERT value columns are
      // visited; clauses of other types add nothing.
      this.sourceTable.accept(visitor);
      this.mergeCondition.handle(visitor);

      for (MergeClause clause : this.whenClauses) {
         NodeList<ColumnNode> columns = null;
         if (clause instanceof MergeUpdate) {
            columns = ((MergeUpdate)clause).getAssignments();
         } else if (clause instanceof MergeInsert) {
            columns = ((MergeInsert)clause).getValues();
         }

         if (columns != null) {
            for (ColumnNode column : columns) {
               column.accept(visitor);
            }
         }
      }
   }

   @Override
   public Object clone() {
      // The copy starts with a null dialect and is filled by copyFrom.
      MergeStatement node = new MergeStatement(null);
      node.copyFrom(this);
      return node;
   }

   @Override
   protected void copyFrom(SqlNode from) {
      super.copyFrom(from);
      MergeStatement node = (MergeStatement)from;
      // Source table and condition are taken through clone rather than assigned by reference.
      this.sourceTable = (TableRef)node.sourceTable.clone();
      this.mergeCondition = (AbstractRowProcessor)node.mergeCondition.clone();

      for (MergeClause clause : node.whenClauses) {
         MergeClause copy = null;
         // Clauses are rebuilt by type: UPDATE and INSERT get their column lists cloned, and
         // DELETE gets a fresh clause. The copies are appended to this node's list, which starts
         // empty for a node made by clone.
         if (clause.getType() == MergeType.MERGE_UPDATE) {
            NodeList assignmentColumns = ((MergeUpdate)clause).getAssignments();
            copy = new MergeUpdate((NodeList)assignmentColumns.clone());
         } else if (clause.getType() == MergeType.MERGE_INSERT) {
            NodeList assignmentValues = ((MergeInsert)clause).getValues();
            copy = new MergeInsert((NodeList)assignmentValues.clone());
         } else if (clause.getType() == MergeType.MERGE_DELETE) {
            copy = new MergeDelete();
         }

         this.whenClauses.add(copy);
      }

   }

   private void parseWhenClauses(SqlParser parser) throws Exception {
      // The WHEN MATCHED test runs first; input reading WHEN NOT MATCHED fails it at the second
      // token and falls through to the else branch.
      while(!parser.peek().isEof()) {
         if (isWhenMatched(parser)) {
            // The lookahead restored the position, so these three calls consume WHEN MATCHED THEN.
            parser.next();
            parser.next();
            parser.next();
            parser.expect("UPDATE");
            parser.expect("SET");
            NodeList<ColumnNode> assignments = parseUpdateAssignments(parser, this);
            this.whenClauses.add(new MergeUpdate(assignments));
         } else {
            if (!isWhenNotMatched(parser)) {
               throw parser.error(ErrorFactory2.create("Syntax error near [{0}]", new Object[]{parser.position()}));
            }

            // These four calls consume WHEN NOT MATCHED THEN.
            parser.next();
            parser.next();
            parser.next();
            parser.next();
            parser.expect("INSERT");
            parser.expect("(");
            // The parsed column list is later filled in place by parseInsertValues, which pairs
            // each column with its value by position.
            NodeList<ColumnNode> values = LiteralCheck.parseList(parser, this);
            parser.expect(")");
            parser.expect("VALUES");
            parser.expect("(");
            parseInsertValues(parser, values, this);
            parser.expect(")");
            this.whenClauses.add(new MergeInsert(values));
         }
      }

   }

   private static String parseAlias(SqlParser parser, String defaultValue) throws Exception {
      // With AS, the token after it becomes the alias; otherwise the given default is returned.
      if (parser.peek().matches("AS")) {
         parser.next();
         return parser.next().text;
      } else {
         return defaultValue;
      }
   }

   private static AbstractRowProcessor parseMergeCondition(SqlParser parser, SqlNode owner) throws Exception {
      Expression expression = LiteralCheck.parseExpression(parser, owner);
      // A boolean column whose type does not allow null is wrapped as "column IS TRUE".
      if (expression instanceof ColumnRef && expression.getDataType().getBaseType() == DataType.BOOLEAN) {
         if (!expression.getDataType().allowsNull(true)) {
            expression = new BinaryPredicate(expression, CompareOp.IS, "PREDICT TRUE", new ColumnRef(ConstantValue.getTrue()));
         }
      } else if (!(expression instanceof AbstractRowProcessor)) {
         expression = new BinaryPredicate(expression, CompareOp.IS, "PREDICT TRUE", new ColumnRef(ConstantValue.getTrue()));
      }

      return (AbstractRowProcessor)expression;
   }

   private static NodeList<ColumnNode> parseUpdateAssignments(SqlParser parser, SqlNode owner) throws Exception {
      NodeList<ColumnNode> assignments = new NodeList<>();

      while(true) {
         Token token = parser.peek();
         // Each assignment is parsed as an ordinary expression, so "price = 5" arrives as an
         // equality predicate and is rebuilt into a column that carries its right side as the
         // value. The token is captured beforehand so the error can name the offending text.
         Expression expression = LiteralCheck.parseExpression(parser, owner);
         if (!(expression instanceof BinaryPredicate) || !(((BinaryPredicate)expression).getLeft() instanceof ExpressionColumn)) {
            throw parser.error(ErrorFactory2.create("Expected a column name or ','. Found '{0}' instead.", new Object[]{token.text}));
         }

         if (((BinaryPredicate)expression).getOp() != CompareOp.EQUAL) {
            throw parser.error(ErrorFactory2.create("Expected '=' but found '{0}'.", new Object[]{((BinaryPredicate)expression).getOpText()}));
         }

         ExpressionColumn left = (ExpressionColumn)((BinaryPredicate)expression).getLeft();
         Expression right = ((BinaryPredicate)expression).getRight();
         assignments.add(new ExpressionColumn(left.getTable(), left.getName(), right));
         // A comma continues the list; any other token ends it and is left for the caller.
         if (!parser.peek().matches(",")) {
            return assignments;
         }

         parser.next();
      }
   }

   private static void parseInsertValues(SqlParser parser, NodeList<ColumnNode> columns, SqlNode owner) throws Exception {
      int index = 0;

      while(true) {
         // Checked before each value, so a surplus value fails here: with columns (a, b) and
         // values (1, 2, 3), the third pass finds index 2 and throws. An empty column list fails
         // on the first pass.
         if (index >= columns.size()) {
            throw parser.error(ErrorFactory2.create("VALUES clause does not match with columns list."));
         }

         Expression value = LiteralCheck.parseExpression(parser, owner);
         if (!(value instanceof Expression)) {
            throw parser.error(ErrorFactory2.create("Expected value but statement ended prematurely."));
         }

         if (columns.size() > 0) {
            ExpressionColumn column = (ExpressionColumn)columns.get(index);
            columns.set(index, new ExpressionColumn(column.getTable(), column.getName(), value));
         }

         ++index;
         if (!parser.peek().matches(",")) {
            // Too few values also fail: columns (a, b) with values (1) end with index 1.
            if (index < columns.size()) {
               throw parser.error(ErrorFactory2.create("VALUES clause does not match with columns list."));
            }
            return;
         }

         parser.next();
      }
   }

   private static boolean isWhenMatched(SqlParser parser) throws Exception {
      boolean result = false;
      if (parser != null && !parser.isEnd()) {
         int position = parser.position();
         // The && chain stops at the first token that does not match; either way the saved
         // position is restored, so the check consumes nothing.
         if (parser.next().matches("WHEN") && parser.next().matches("MATCHED") && parser.next().matches("THEN")) {
            result = true;
         }

         parser.setPosition(position);
      }

      return result;
   }

   private static boolean isWhenNotMatched(SqlParser parser) throws Exception {
      boolean result = false;
      if (parser != null && !parser.isEnd()) {
         int position = parser.position();
         if (parser.next().matches("WHEN") && parser.next().matches("NOT") && parser.next().matches("MATCHED") && parser.next().matches("THEN")) {
            result = true;
         }

         parser.setPosition(position);
      }

      return result;
   }
}
