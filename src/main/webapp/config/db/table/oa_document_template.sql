create table oa_document_template
(
id int identity not null,
class_id int null,
name varchar(255) null,
jspname varchar(255) null,
type_ varchar(50) null,
forwhat int null,
displayorder int null,
columns text null,
content text null,
primary key (id)
)
