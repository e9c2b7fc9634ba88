create table oa_tables
(
id int identity not null,
unit int null,
templateid int null,
name varchar(255) null,
type_ varchar(50) null,
connection varchar(255) null,
comment_ varchar(1000) null,
updatable varchar(50) null,
rowcount_ varchar(50) null,
defaultrowcount varchar(50) null,
exportrowcountonce varchar(50) null,
autoretrieve varchar(50) null,
listshow varchar(255) null,
primarykey varchar(255) null,
updatablecolumns varchar(1000) null,
whereclause text null,
master varchar(255) null,
orderby varchar(1000) null,
sql_ text null,
primary key (id)
)
