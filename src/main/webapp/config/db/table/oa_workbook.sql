create table oa_workbook
(
id int identity not null,
class_id int null,
primary key (id)
)
