<STYLE type="text/css">
  .table { border-collapse: collapse; font-family: sans-serif; font-size: 10pt; }
  .table td { border: 1px solid #999999; padding: 2px 4px; }
  .columnname, .innercolumnname { font-weight: bold; text-align: center; background: #e8e8f0; }
  .rowname, .innerrowname { font-style: italic; background: #f4f4f4; }
  .cell { text-align: right; }
  .percent { font-size: 8pt; font-style: italic; }
</STYLE>
