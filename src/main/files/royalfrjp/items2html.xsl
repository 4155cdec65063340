<?xml version="1.0" encoding="UTF-8"?>
<!--
  items2html.xsl for royalfrjp: checks each entry in MakeBodyHtml, then turns its <royal> document
  into the form SedBodyHtml reads, one entry a line. dt is kept and each page's body becomes its
  dd; <span class="X"> becomes <X> with the span's other attributes; a table row becomes a <p>,
  tables and cells leave their contents.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:template match="body">
    <dd><xsl:apply-templates/></dd>
  </xsl:template>

  <xsl:template match="span[@class]">
    <xsl:element name="{@class}">
      <xsl:copy-of select="@*[name() != 'class']"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="tr">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="table|td">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
