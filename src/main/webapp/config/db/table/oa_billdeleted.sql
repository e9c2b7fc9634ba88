create table oa_billdeleted
(
id int identity not null,
tablename varchar(255) null,
billid varchar(50) null,
billtype int null,
billno varchar(255) null,
userid_delete int null,
username_delete varchar(255) null,
whendelete datetime null,
primary key (id)
)
