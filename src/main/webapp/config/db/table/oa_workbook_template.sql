create table oa_workbook_template
(
id int identity not null,
class_id int null,
name varchar(255) null,
code varchar(255) null,
mastertablename varchar(255) null,
primary key (id)
)
